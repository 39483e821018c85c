/*
 * Displays the prepaid balance and the list of purchased packets, asking background network jobs
 * for fresh data and redrawing when their result events arrive. onCreate fills the list from the
 * packets AccountManager already holds and wires up pull-to-refresh and the balance refresh icon,
 * which both enqueue ClientNetworkJob requests. While started, the activity is registered on
 * EventBus, and onEventMainThread swaps in the new list or balance text on success, or stops the
 * spinner and shows a snackbar on failure. The prepaid flag, fixed in onCreate, decides whether
 * any balance UI is shown.
 */
package com.veldetia.smpl.menu;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldetia.smpl.config.ConfigReader;
import com.veldetia.smpl.dialog.DialogHelper;
import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.interaction.AccountManager;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.HistoryPacket;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.support.CurrencyFormatter;
import com.veldetia.smpl.support.DateFormatter;
import com.veldetia.smpl.support.PeriodUtils;

import java.util.ArrayList;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the user's balance and the history of purchased packets
 */
public class HistoryActivity extends AppCompatActivity {

	private HistoryAdapter adapter;
	/**
	 * Runs the 20-second fallback that hides the refresh spinner; it is set to null in onDestroy,
	 * so onRefresh checks it before posting.
	 */
	private Handler handler = new Handler();

	private SwipeRefreshLayout refreshLayout;
	/**
	 * Posted on the refresh layout at the end of onCreate so the spinner shows once the view is
	 * attached; removed again in onDestroy.
	 */
	private Runnable showRefreshRunnable;
	private Runnable hideRefreshRunnable;
	private RelativeLayout balancePanel;
	private TextView bodyText;
	private TextView balanceTitle;
	private ImageView actionIcon;

	/**
	 * Age of the stored balance, in milliseconds, after which onStart requests a new balance by
	 * itself.
	 */
	private long balanceUpdateInterval;
	private Animation rotateAnimation;
	/**
	 * Age after which onStart only shows the refresh icon, so the user can ask for a balance.
	 */
	private long showIconIntervalMs;
	/**
	 * False for postpaid accounts; then the balance panel is gone and all balance text stays
	 * empty.
	 */
	private boolean prepaid = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		prepaid = !AccountManager.getInstance(this).isPostpaidFwd();
		balancePanel = (RelativeLayout) findViewById(R.id.relative_layout_activity_history_balance_panel);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_activity_history_toolbar);
		toolbar.setTitle(prepaid ? R.string.action_history : R.string.action_history_postpaid);
		balancePanel.setVisibility(prepaid ? View.VISIBLE : View.GONE);
		setSupportActionBar(toolbar);
		balanceUpdateInterval = (int) ConfigReader.getInstance(this).getValue(R.integer.balance_update_interval_ms, ConfigReader.ResourceType.integer);
		showIconIntervalMs = (int) ConfigReader.getInstance(this).getValue(R.integer.show_icon_to_update_balance_interval_ms, ConfigReader.ResourceType.integer);

		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_centre);
		balanceTitle = (TextView) findViewById(R.id.text_view_activity_history_balance_title);
		bodyText = (TextView) findViewById(R.id.text_view_activity_history_body);
		actionIcon = (ImageView) findViewById(R.id.image_view_activity_history_action);
		actionIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rotateAnimation != null) {
					actionIcon.startAnimation(rotateAnimation);
				}
				// The icon keeps spinning until clearIconAnimation runs on BALANCE_SUCCESS or
				// BALANCE_FAILED.
				ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_BALANCE", null);
				EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.BALANCE_REFRESH));
			}
		});

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_activity_history_packets);

		recyclerView.setHasFixedSize(true);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// pull-to-refresh only works while the list is scrolled to the top
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// findFirstCompletelyVisibleItemPosition returns -1 when no item is fully visible,
				// as with an empty list, so the refresh gesture stays enabled then too.
				if (layoutManager.findFirstCompletelyVisibleItemPosition() <= 0) {
					refreshLayout.setEnabled(true);
				} else {
					refreshLayout.setEnabled(false);
				}
			}
		});

		HistoryPackets lastPackets = AccountManager.getInstance(this).historyPackets;
		// With an empty stored list the no-data message stays; the adapter is still created so
		// later events can fill it.
		if (hasPackets(lastPackets)) {
			hideNoDataMessage();
		}
		adapter = new HistoryAdapter(this, createPacketItems(lastPackets));
		recyclerView.setAdapter(adapter);

		showRefreshRunnable = new Runnable() {
			@Override
			public void run() {
				if (refreshLayout != null && !refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(true);
				}
			}
		};

		hideRefreshRunnable = new Runnable() {
			@Override
			public void run() {
				stopRefreshing();
			}
		};

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_activity_history);
		refreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark, R.color.accent);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_HISTORY", null);
				if (handler != null) {
					// Fallback so the spinner stops after 20 seconds even if neither
					// HISTORY_SUCCESS nor HISTORY_FAILED arrives.
					handler.postDelayed(hideRefreshRunnable, 20000L);
				}
			}
		});
		// Shows the spinner for the history load that onResume enqueues.
		refreshLayout.post(showRefreshRunnable);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only from onStart to onStop, so result events sent while stopped are missed;
		// the balance text below is rebuilt from AccountManager's stored values on each start.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		if (prepaid) {
			long timestamp = AccountManager.getInstance(this).balanceUpdateTime;
			long now = System.currentTimeMillis();
			float balance = AccountManager.getInstance(this).balance;
			balanceTitle.setText(getString(R.string.text_history_balance_msg_title, CurrencyFormatter.getInstance(this).formatCurrency(balance)));
			final String subtitle;
			// Example: a balance fetched 90 seconds ago shows its formatted time, while one
			// fetched 30 seconds ago shows the recent-update text.
			if (System.currentTimeMillis() - timestamp > DateUtils.MINUTE_IN_MILLIS) {
				subtitle = getString(R.string.text_history_balance_msg_body, DateFormatter.getInstance(this).formatDateTime(timestamp));
			} else {
				subtitle = getString(R.string.text_history_balance_msg_body_recent_update);
			}
			bodyText.setText(subtitle);

			// Example with an update interval of 300000 ms and an icon interval of 60000 ms:
			// 400000 ms after the last update a balance job starts and the icon stays hidden;
			// after 100000 ms the icon appears for a manual refresh; after 30000 ms it stays
			// hidden. The update check comes first, so it wins whenever both limits are passed.
			if (now >= timestamp + balanceUpdateInterval) {
				ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_BALANCE", null);
				actionIcon.setVisibility(View.INVISIBLE);
			} else if (now > timestamp + showIconIntervalMs) {
				actionIcon.setVisibility(View.VISIBLE);
			} else {
				actionIcon.setVisibility(View.INVISIBLE);
			}
		} else {
			balanceTitle.setText("");
			bodyText.setText("");
			actionIcon.setVisibility(View.GONE);
		}
		EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_BALANCE_PURCHASES_IN));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Enqueued on every resume, so returning to the activity also reloads the history.
		ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_HISTORY", null);
	}

	@Override
	protected final void onResumeFragments() {
		super.onResumeFragments();
		// DialogHelper is attached only between onResumeFragments and onPause; detach is repeated
		// in onDestroy.
		DialogHelper.getInstance(this).attach(this);
	}

	@Override
	protected void onPause() {
		DialogHelper.getInstance(this).detach(this);
		super.onPause();
	}

	@Override
	public void onStop() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		EventBus.getDefault().post(new InteractionModels.AnalyticsEvent(InteractionModels.AnalyticsEvent.AnalyticsEventKind.ACTIVITY_BALANCE_PURCHASES_OUT));
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Removes pending spinner callbacks so none run against a destroyed activity.
		handler.removeCallbacks(hideRefreshRunnable);
		refreshLayout.setOnRefreshListener(null);
		refreshLayout.removeCallbacks(showRefreshRunnable);
		handler = null;
		DialogHelper.getInstance(this).detach(this);
		super.onDestroy();
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(final ActionEvent event) {
		switch ((ActionEvent.ActionType) event.type) {
			case HISTORY_SUCCESS:
				stopRefreshing();
				if (hasPackets(AccountManager.getInstance(this).historyPackets)) {
					hideNoDataMessage();
					HistoryPackets lastPackets = AccountManager.getInstance(this).historyPackets;
					ArrayList<PacketItem> list = createPacketItems(lastPackets);
					// The old row count is taken before clear, every old row is removed and
					// notified, and then the rebuilt rows are inserted at position 0. If the new
					// list is empty this branch is skipped and the old rows stay.
					int len = adapter.items.size();
					adapter.items.clear();
					adapter.notifyItemRangeRemoved(0, len);
					ArrayList<AdapterRow> items = adapter.buildRows(list);
					adapter.items.addAll(0, items);
					adapter.notifyItemRangeInserted(0, items.size());
				}
				break;
			case HISTORY_FAILED:
				stopRefreshing();
				showErrorSnackbar();
				break;
			case BALANCE_FAILED:
				clearIconAnimation();
				showErrorSnackbar();
				break;
			case BALANCE_SUCCESS:
				clearIconAnimation();
				// Postpaid accounts get the same blank state as in onStart.
				if (prepaid) {
					float balance = AccountManager.getInstance(this).balance;
					balanceTitle.setText(getString(R.string.text_history_balance_msg_title, CurrencyFormatter.getInstance(this).formatCurrency(balance)));
					final String subtitle = getString(R.string.text_history_balance_msg_body_recent_update);
					bodyText.setText(subtitle);
					// The icon hides because the balance is now fresh; onStart shows it again once
					// showIconIntervalMs has passed.
					actionIcon.setVisibility(View.INVISIBLE);
				} else {
					balanceTitle.setText("");
					bodyText.setText("");
					actionIcon.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
	}

	private void hideNoDataMessage() {
		((TextView) findViewById(R.id.text_view_activity_history_no_data_msg)).setVisibility(View.GONE);
	}

	private void stopRefreshing() {
		if (refreshLayout != null && refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
	}

	private void showErrorSnackbar() {
		// The snackbar text is PacketManager's lastPackageName field, used for both history and
		// balance failures.
		String errorMsg = PacketManager.getInstance(this).lastPackageName;
		View rootView = findViewById(R.id.relative_layout_activity_history);
		final Snackbar snackbar = Snackbar.make(rootView, errorMsg, Snackbar.LENGTH_LONG);
		snackbar.show();
	}

	private static boolean hasPackets(HistoryPackets historyPackets) {
		// Expects a non-null HistoryPackets whose list is also non-null.
		return !historyPackets.getList().isEmpty();
	}

	private ArrayList<PacketItem> createPacketItems(HistoryPackets historyPackets) {
		ArrayList<PacketItem> items = new ArrayList<>();

		PacketItem packet;
		// Keeps the order of the stored list; each entry's duration becomes the packet name, its
		// created text is parsed into milliseconds, and its cost is formatted as currency.
		for (int i = 0; i < historyPackets.getList().size(); i++) {
			HistoryPacket historyItem = historyPackets.getList().get(i);
			String packetName = PeriodUtils.formatDuration(this, historyItem.getDuration());
			long timestamp = PeriodUtils.parseMillis(historyItem.getCreated());
			String price = CurrencyFormatter.getInstance(this).formatCurrency(historyItem.getCost());
			packet = new PacketItem(this, packetName, timestamp, price);
			items.add(packet);
		}
		return items;
	}

	private void clearIconAnimation() {
		// Runs before the success branch hides the icon, because only a visible icon has its
		// animation cleared.
		if (actionIcon.getVisibility() == View.VISIBLE) {
			actionIcon.clearAnimation();
		}
	}
}
