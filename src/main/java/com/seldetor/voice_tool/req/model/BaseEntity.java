/*
 * Serializable base for response models; subclasses inherit its single string status.
 */
package com.seldetor.voice_tool.req.model;

import java.io.Serializable;

public class BaseEntity implements Serializable {
	public String status;
}
