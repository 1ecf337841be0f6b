/*
 * Hands a list of items from one screen to the next one it opens (the "more" cell of a block
 * fills it, ItemGridFragment takes the items and clears it).
 */
package com.seldetor.voice_tool.utils;

import com.seldetor.voice_tool.model.Item;

import java.util.ArrayList;
import java.util.List;

public class Clipboard {

    public static final List<Item> items = new ArrayList<>();
}
