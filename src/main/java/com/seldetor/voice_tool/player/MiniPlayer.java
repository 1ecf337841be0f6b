/*
 * Builds a compact player bar by inflating its layout into itself, wiring the play/pause, previous
 * and next views to one click handler, and seeding the played and remaining time labels.
 */
package com.seldetor.voice_tool.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seldetor.voice_tool.R;

public class MiniPlayer extends FrameLayout implements View.OnClickListener {

    private View playPauseButton, prevButton, nextButton;
    private TextView playedTimeView, remainingTimeView;

    public MiniPlayer(Context context) {
        this(context, null);
    }

    public MiniPlayer(Context context, AttributeSet ats) {
        super(context, ats);
        // Passing this as the parent attaches the inflated views to this FrameLayout, so the
        // returned view is this layout and the lookups below search its children.
        View view = LayoutInflater.from(context).inflate(R.layout.mini_player, this);
        playPauseButton = view.findViewById(R.id.play_pause_view);
        playPauseButton.setOnClickListener(this);
        prevButton = view.findViewById(R.id.play_prev);
        nextButton = view.findViewById(R.id.play_next);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playedTimeView = (TextView) view.findViewById(R.id.played_time_tv);
        remainingTimeView = (TextView) view.findViewById(R.id.remaining_time_tv);

        playedTimeView.setText("00:00");
        remainingTimeView.setText("00:30");
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
