/*
 * Shows one recommendation per day in a vertical paged list and feeds them to a mini player
 * created with the number 7. loadRecommends requests a day's data by a yyyyMMdd date; the first
 * response creates the adapter and later ones are merged into it, skipping kuids already present.
 * A PagerSnapHelper watches the page the user snaps to, logging each one and asking for more when
 * the page three from the end is reached. After each load and each visibility change,
 * updatePlayList posts the adapter's items to the player, first as an init and then as updates.
 */
package com.seldetor.voice_tool.recommend;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.bumptech.glide.Glide;
import com.seldetor.BaseFragment;
import com.seldetor.utils.Analytics;
import com.seldetor.utils.DateUtils;
import com.seldetor.utils.DisplayUtils;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.fragment.BottomFragmentController;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.player.MiniPlayerFragment;
import com.seldetor.voice_tool.player.PlayEvent;
import com.seldetor.voice_tool.req.ApiClient;
import com.seldetor.voice_tool.req.RequestBuilder;
import com.seldetor.voice_tool.req.ResponseCallback;
import com.seldetor.voice_tool.req.model.Recommends;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendFragment extends BaseFragment implements BottomFragmentController {
	private RecyclerView recommendsView;
	private RecommendAdapter adapter;
	private MiniPlayerFragment bottomPlayer;
	private View statusView;
	/**
	 * Turns true after the first play-list post, so later posts use UPDATE_PLAY_LIST instead of
	 * INIT_PLAY_LIST.
	 */
	private boolean playListLoaded;

	public static RecommendFragment newInstance() {
		return new RecommendFragment();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_recommends;
	}

	@Override
	protected void setupViews(View root) {
		statusView = root.findViewById(R.id.status_view);
		recommendsView = root.findViewById(R.id.recommends_view);
		recommendsView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
		new PagerSnapHelper() {
			@Override
			public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
				int targetPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
				if (adapter != null && adapter.recommends != null) {
					int itemCount = adapter.recommends.size();
					// Load the days before the last one when the list is close to its end.
					if (itemCount > 0 && targetPosition == itemCount - 3) {
						// date is in seconds, so it is turned into milliseconds for
						// loadRecommends.
						loadRecommends(adapter.recommends.get(itemCount - 1).date * 1000L);
						Analytics.getInstance().trackEvent("load_more_recommends");
					}
					// The bounds check covers a negative result, which the snap helper gives when
					// there is nothing to snap to.
					if (targetPosition >= 0 && targetPosition < adapter.recommends.size()) {
						Recommends.Recommend recommend = adapter.recommends.get(targetPosition);
						if (recommend != null) {
							String date = DateUtils.format(new Date(recommend.date * 1000L), "yyyyMMdd");
							Analytics.getInstance().trackEventWithLabel("expose_rec_item", recommend.kuid + "," + date);
						}
					}
				}
				return targetPosition;
			}
		}.attachToRecyclerView(recommendsView);
		bottomPlayer = MiniPlayerFragment.newInstance(7);
		showBottomFragment();  // there before the play list is posted to it
		loadRecommends(System.currentTimeMillis());
	}

	private void loadRecommends(long time) {
		// Only the day of time reaches the request, as a yyyyMMdd string.
		String date = DateUtils.format(new Date(time), "yyyyMMdd");
		RequestBuilder rb = new RequestBuilder("/service/wei/dayofcoffee");
		rb.addParam("date", date);
		ApiClient.getInstance().request(0, rb.build(), null, new ResponseCallback<Recommends>() {
			@Override
			public void onSuccess(Recommends recommends) {
				// The first successful response creates the adapter, even with empty data; each
				// later one goes through addRecommends.
				if (adapter == null) {
					adapter = new RecommendAdapter(getActivity(), recommends.data);
					recommendsView.setAdapter(adapter);
				} else {
					adapter.addRecommends(recommends.data);
				}
				updatePlayList();
			}

			@Override
			public void onError(int error, String msg) {
				super.onError(error, msg);
				// A failed request only reveals the status view; pages already loaded stay in the
				// list.
				statusView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void showBottomFragment() {
		if (bottomPlayer != null) {
			// The player is added once, found again by its tag, and only shown on later calls, so
			// repeated calls never add a second copy.
			if (getChildFragmentManager().findFragmentByTag(getBottomFragmentTag()) == null) {
				getChildFragmentManager().beginTransaction().add(R.id.bottom_fragment_container, bottomPlayer, getBottomFragmentTag()).commit();
			} else {
				getChildFragmentManager().beginTransaction().show(bottomPlayer).commit();
			}
		}
	}

	@Override
	public void hideBottomFragment() {
		if (bottomPlayer != null) {
			getChildFragmentManager().beginTransaction().hide(bottomPlayer).commit();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisible) {
		super.setUserVisibleHint(isVisible);
		if (isVisible) {
			Analytics.getInstance().trackEvent("show_recommends");
		}
		// The play list is refreshed on every visibility change, but updatePlayList does nothing
		// while the fragment is not visible.
		updatePlayList();
	}

	private void updatePlayList() {
		// Needs a visible fragment and an adapter; a load finishing while the page is off screen
		// posts nothing until setUserVisibleHint runs again.
		if (isVisible() && adapter != null && adapter.recommends != null) {
			EventType action = playListLoaded ? EventType.UPDATE_PLAY_LIST : EventType.INIT_PLAY_LIST;
			EventBus.getDefault().post(new PlayEvent(action, 7, adapter.items));
			playListLoaded = true;
		}
	}

	private class RecommendAdapter extends RecyclerView.Adapter<RecommendAdapter.RecommendViewHolder> implements View.OnClickListener {
		private Context context;
		/**
		 * Index of shown recommendations by kuid, used to skip ones that a later response repeats.
		 */
		public Map<Long, Recommends.Recommend> recommendsByKuid = new HashMap<>();
		public List<Recommends.Recommend> recommends = new ArrayList<>();
		/**
		 * Play-list items built from the recommendations; one that transferItem turns into null
		 * adds none, so positions here need not match recommends.
		 */
		public List<Item> items = new ArrayList<>();

		public RecommendAdapter(Context context, List<Recommends.Recommend> recommends) {
			this.context = context;
			addRecommends(recommends);
		}

		@Override
		public RecommendViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View root = LayoutInflater.from(context).inflate(R.layout.fragment_recommend, viewGroup, false);
			return new RecommendViewHolder(root);
		}

		@Override
		public void onBindViewHolder(RecommendViewHolder holder, int position) {
			bindRecommend(holder, recommends.get(position));
		}

		@Override
		public int getItemCount() {
			return recommends.size();
		}

		public void bindRecommend(RecommendViewHolder holder, Recommends.Recommend entity) {
			Calendar calendar = Calendar.getInstance();
			// date is in seconds, and Calendar months start at 0, hence the +1 below.
			calendar.setTimeInMillis(entity.date * 1000L);
			int month = calendar.get(Calendar.MONTH) + 1;
			holder.dayTv.setText("" + calendar.get(Calendar.DATE));
			int week = calendar.get(Calendar.DAY_OF_WEEK);
			SpannableStringBuilder dateText = new SpannableStringBuilder();
			dateText.append(month + "月, " + DateUtils.getWeekName(week) + "\t\t" + entity.festival);
			// One 16dp size span covers the whole date line.
			dateText.setSpan(new AbsoluteSizeSpan(DisplayUtils.dp2px(context, 16.0F)), 0, dateText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			holder.dateTv.setText(dateText);
			holder.titleTv.setAlpha(0.9f);
			holder.titleTv.setText(entity.focus);
			// A non-empty color must be a string Color.parseColor accepts; an empty one skips
			// setting the title background.
			if (!TextUtils.isEmpty(entity.color)) {
				holder.titleTv.setBackgroundColor(Color.parseColor(entity.color));
			}
			// Hidden by default; shown only when the player has a current item with a title that
			// differs from this day's music title.
			holder.subTitleTv.setVisibility(View.INVISIBLE);
			Item bottomItem = bottomPlayer.getCurrentItem();
			if (bottomItem != null && !TextUtils.isEmpty(bottomItem.title) && entity.music != null && !bottomItem.title.equals(entity.music.title)) {
				holder.subTitleTv.setVisibility(View.VISIBLE);
				holder.subTitleTv.setText(entity.music.title);
				// The tag carries the recommendation to onClick, which plays it.
				holder.subTitleTv.setTag(entity);
				holder.subTitleTv.setOnClickListener(this);
			}
			Glide.with(context).load(entity.poster.url).centerCrop().into(holder.posterIv);
		}

		public void addRecommends(List<Recommends.Recommend> list) {
			if (list == null || list.size() <= 0) {
				return;
			}
			// An empty adapter takes the list as is without notifying, as happens in the
			// constructor before the adapter is attached; later lists are merged by kuid and
			// trigger a full refresh.
			if (recommends == null || recommends.size() == 0) {
				this.recommends.addAll(list);
				for (Recommends.Recommend entity : this.recommends) {
					recommendsByKuid.put(entity.kuid, entity);
					Item item = Recommends.Recommend.transferItem(entity);
					if (item != null) {
						this.items.add(item);
					}
				}
			} else {
				for (Recommends.Recommend recommend : list) {
					// A kuid already in the map is skipped, so overlapping days from paging are
					// not shown twice.
					if (!recommendsByKuid.containsKey(recommend.kuid)) {
						recommendsByKuid.put(recommend.kuid, recommend);
						this.recommends.add(recommend);
						Item item = Recommends.Recommend.transferItem(recommend);
						if (item != null) {
							this.items.add(item);
						}
					}
				}
				notifyDataSetChanged();
			}
		}

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.sub_title_tv) {
				Recommends.Recommend entity = (Recommends.Recommend) view.getTag();
				Item item = Recommends.Recommend.transferItem(entity);
				// Plays just this one recommendation on the player created with the number 7.
				EventBus.getDefault().post(new PlayEvent(EventType.PLAY_ONE, 7, item));
			}
		}

		public class RecommendViewHolder extends RecyclerView.ViewHolder {
			public TextView dayTv;
			public TextView dateTv;
			public TextView titleTv;
			public TextView subTitleTv;
			public ImageView posterIv;

			public RecommendViewHolder(View itemView) {
				super(itemView);
				dayTv = itemView.findViewById(R.id.day_tv);
				dateTv = itemView.findViewById(R.id.date_tv);
				titleTv = itemView.findViewById(R.id.title_tv);
				subTitleTv = itemView.findViewById(R.id.sub_title_tv);
				posterIv = itemView.findViewById(R.id.poster_iv);
			}
		}
	}
}
