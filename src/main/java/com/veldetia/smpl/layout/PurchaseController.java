/*
 * Runs the purchase flow state machine behind a packet drawer and reports each state change to
 * registered listeners. The starting state is extend when active packets exist, and purchase
 * otherwise. startPurchase enqueues a network job and also posts a PacketWithMeta on the default
 * EventBus. When that event reaches onMessage, a connection state moves to confirming. Buy success
 * and failure action events then set a result state, and dismissPurchase closes it. Subscription
 * events mark expiry only while no purchase is in progress. Balance, packet-list and locale events
 * are only forwarded to listeners and do not change the state.
 */
package com.veldetia.smpl.layout;

import android.content.Context;

import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.event.BaseEvent;
import com.veldetia.smpl.event.DeviceEvent;
import com.veldetia.smpl.event.SubscriptionEvent;
import com.veldetia.smpl.interaction.InteractionModels;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.pojo.ActivePacket;
import com.veldetia.smpl.pojo.MetaInfo;
import com.veldetia.smpl.pojo.Packet;
import com.veldetia.smpl.pojo.Poke;
import com.veldetia.smpl.support.MetaInfoHelper;
import com.veldetia.smpl.support.PeriodUtils;

import java.util.ArrayList;
import java.util.List;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PurchaseController {

	/**
	 * Connection states allow a packet to be picked, confirming states wait for the server result,
	 * and the remaining values are results or the closed dialog.
	 */
	public enum PurchaseState {
		PURCHASE_CONNECTION,
		PURCHASE_CONFIRMING,
		PURCHASE_CONFIRMING_DELAYED,
		PURCHASE_SUCCESSFUL,
		PURCHASE_UNSUCCESSFUL,
		PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE,
		DISMISSED,
		EXTEND_CONNECTION,
		EXPIRING_CONNECTION,
		EXPIRED_CONNECTION,
	}

	/**
	 * This is a shared PacketManager instance. startPurchase writes its lastPacket and
	 * extendPurchase fields.
	 */
	private final PacketManager packetStore;
	private Context appContext;

	/**
	 * Holds the formatted total duration of the active packets, refreshed each time an EXPIRING
	 * event is handled.
	 */
	private String expiryText;
	/**
	 * durationText and cost describe the packet most recently passed to startPurchase.
	 */
	public String durationText;
	/**
	 * On success this is set to a fixed key string. On failure it is set to PacketManager's
	 * lastPackageName, which is compared against the not-enough-balance message.
	 */
	public String errorKey = "";
	float cost;

	/**
	 * Listeners are called in the order they were added. A listener added twice is called twice.
	 */
	protected List<Listener> listeners;
	protected PurchaseState state;

	public interface Listener {
		void onStateChanged(PurchaseState newState);
		void onPacketsUpdated();
		void onBalanceUpdated();
		void onLocaleChanged();
	}

	/**
	 * The application context is kept so the controller does not hold on to the caller's activity.
	 */
	public PurchaseController(Context context) {
		super();
		this.appContext = context.getApplicationContext();

		// EventBus throws if the same subscriber registers twice, so registration is guarded.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		packetStore = PacketManager.getInstance(appContext);
		listeners = new ArrayList<Listener>();
		// This must come after packetStore is assigned, because initialState reads it.
		state = initialState();
		selectedIndex = -1;
		selectedPoke = null;
	}

	public final void addListener(Listener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Only the first occurrence of a listener that was added twice is removed.
	 */
	public final void removeListener(Listener listener) {
		if (listener != null) {
			int index = listeners.indexOf(listener);
			if (index >= 0) {
				listeners.remove(index);
			}
		}
	}

	/**
	 * Only connection states, including not-enough-balance, advance to confirming. A
	 * PacketWithMeta that arrives in any other state is ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(final InteractionModels.PacketWithMeta packetWithMeta) {
		if (isConnectionState()) {
			state = PurchaseState.PURCHASE_CONFIRMING;
			selectedIndex = -1;	
			notifyListeners(state);
		}
	}

	/**
	 * Dispatches on the event's class and then casts its type to that class's enum. Each event's
	 * type must be of the matching enum.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(final BaseEvent event) {
		if (event instanceof ActionEvent) {
			switch ((ActionEvent.ActionType) event.type) {
			case BUY_SUCCESS:
				// Success is accepted from both confirming states, while failure at 153 is
				// accepted only from PURCHASE_CONFIRMING. A failure that arrives in the delayed
				// state leaves the state unchanged.
				if (PurchaseState.PURCHASE_CONFIRMING.equals(state) || PurchaseState.PURCHASE_CONFIRMING_DELAYED.equals(state)) {
					errorKey = "com.veldetia.smpl.layout.PacketDrawerController.PURCHASE_ERROR_NULL";
					state = PurchaseState.PURCHASE_SUCCESSFUL;
					selectedIndex = -1;	
					notifyListeners(state);
				}
				break;

			case BUY_FAILED:
				if (PurchaseState.PURCHASE_CONFIRMING.equals(state)) {
					errorKey = PacketManager.getInstance(appContext).lastPackageName;
					// The two failure kinds are told apart by comparing the error text with the
					// localized not-balance string resource.
					state = (appContext.getString(R.string.err_not_balance).equals(errorKey)) ?
							PurchaseState.PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE : PurchaseState.PURCHASE_UNSUCCESSFUL;
					selectedIndex = -1;	
					notifyListeners(state);
				}
				break;

			case BALANCE_SUCCESS:
				for (Listener listener : listeners) {
					listener.onBalanceUpdated();
				}
				break;

			case SYNC_SUCCESS:
			case POKES_UPDATED:
				for (Listener listener : listeners) {
					listener.onPacketsUpdated();
				}
				break;

			case UNREG_SUCCESS:
				// Unlike resetState, this returns to the starting state without notifying
				// listeners.
				state = initialState();
				break;

			default:
				break;
			}

		} else if (event instanceof SubscriptionEvent) {
			switch ((SubscriptionEvent.SubscriptionState) event.type) {
			case EXPIRING:
				// Expiry notices are ignored during confirmation or while a result is showing, so
				// they never overwrite the purchase flow.
				if (!isInProgress()) {
					expiryText = PeriodUtils.formatPeriod(appContext, packetStore.getTotalDuration());
					state = PurchaseState.EXPIRING_CONNECTION;
					notifyListeners(state);
				}
				break;

			// A fallback is handled the same way as an expiry.
			case FALLBACK:
			case EXPIRED:
				if (!isInProgress()) {
					state = PurchaseState.EXPIRED_CONNECTION;
					notifyListeners(state);
				}
				break;

			default:
				break;
			}

		} else if (event instanceof DeviceEvent) {
			switch ((DeviceEvent.DeviceEventType) event.type) {
			case LOCALE_CHANGED:
				for (Listener listener : listeners) {
					listener.onLocaleChanged();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Acts on the drawer's action button. The packetSelected flag matters only in connection states
	 * and the not-enough-balance state; in result states the dialog is dismissed regardless, and
	 * confirming or dismissed states are left untouched.
	 */
	public void onActionClicked(boolean packetSelected, String packetId) {
		switch (state) {
		case PURCHASE_CONNECTION:
		case EXTEND_CONNECTION:
		case EXPIRING_CONNECTION:
		case EXPIRED_CONNECTION:
			if (packetSelected) {
				// startPurchase does not change the state itself. The move to confirming happens
				// when its posted PacketWithMeta reaches onMessage.
				startPurchase(packetId);
			}
			break;

		case PURCHASE_SUCCESSFUL:
		case PURCHASE_UNSUCCESSFUL:
			dismissPurchase();
			break;

		case PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE:
			if (packetSelected) {
				startPurchase(packetId);
			} else {
				dismissPurchase();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Only the three result states can be dismissed. In any other state the call does nothing and
	 * notifies no listener.
	 */
	public void dismissPurchase() {
		if (PurchaseState.PURCHASE_SUCCESSFUL.equals(state) ||
				PurchaseState.PURCHASE_UNSUCCESSFUL.equals(state) ||
				PurchaseState.PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE.equals(state)) {
			state = PurchaseState.DISMISSED;
			notifyListeners(state);
		}
	}

	/**
	 * Re-sends the current state unchanged, for example to a listener added after the last
	 * transition.
	 */
	public final void notifyCurrentState() {
		notifyListeners(state);
	}

	public final void resetState() {
		state = initialState();
		notifyListeners(state);
	}

	/**
	 * Not-enough-balance counts as a connection state so the user can retry with another packet.
	 * It is also reported by isUnsuccessful and isInProgress.
	 */
	public final boolean isConnectionState() {
		return PurchaseState.PURCHASE_CONNECTION.equals(state) ||
				PurchaseState.EXTEND_CONNECTION.equals(state) ||
				PurchaseState.EXPIRING_CONNECTION.equals(state) ||
				PurchaseState.EXPIRED_CONNECTION.equals(state) ||
				PurchaseState.PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE.equals(state);
	}

	public final boolean isConfirming() {
		return PurchaseState.PURCHASE_CONFIRMING.equals(state) ||
				PurchaseState.PURCHASE_CONFIRMING_DELAYED.equals(state);
	}

	public final boolean isDismissed() {
		return PurchaseState.DISMISSED.equals(state);
	}

	public final boolean isSuccessful() {
		return PurchaseState.PURCHASE_SUCCESSFUL.equals(state);
	}

	public final boolean isUnsuccessful() {
		return PurchaseState.PURCHASE_UNSUCCESSFUL.equals(state) ||
				PurchaseState.PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE.equals(state);
	}

	/**
	 * True while a packet selection is kept here (PacketDrawerView.saveState stores it).
	 */
	public final boolean hasSelection() {
		// selectedIndex is -1 for no selection and is reset to -1 on every move to confirming,
		// success or failure.
		return selectedIndex != -1;
	}

	public final boolean isInsufficientBalance() {
		return PurchaseState.PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE.equals(state);
	}

	/**
	 * True for both confirming states and all three result states. DISMISSED is not in progress,
	 * and neither are the connection states other than not-enough-balance.
	 */
	public boolean isInProgress() {
		return PurchaseState.PURCHASE_CONFIRMING.equals(state) ||
				PurchaseState.PURCHASE_CONFIRMING_DELAYED.equals(state) ||
				PurchaseState.PURCHASE_SUCCESSFUL.equals(state) ||
				PurchaseState.PURCHASE_UNSUCCESSFUL.equals(state) ||
				PurchaseState.PURCHASE_UNSUCCESSFUL_NOT_ENOUGH_BALANCE.equals(state);
	}

	public final boolean isPurchaseConnection() {
		return PurchaseState.PURCHASE_CONNECTION.equals(state);
	}

	public final boolean isRenewalConnection() {
		return PurchaseState.EXTEND_CONNECTION.equals(state) ||
				PurchaseState.EXPIRING_CONNECTION.equals(state) ||
				PurchaseState.EXPIRED_CONNECTION.equals(state);
	}

	private void startPurchase(String packetId) {
		Packet packet = packetStore.getPacketById(packetId);

		durationText = PeriodUtils.formatDuration(appContext, packet.getDuration());
		cost = packet.getCost();

		// An extension is only possible for an extensible packet of the same type as the active one
		packetStore.lastPacket = packet;
		// With no active packets this is false. With an active packet of type A, an extensible
		// type-A packet gives true and a type-B packet gives false. If getCurrentActivePacket
		// returns null, the first result stands.
		packetStore.extendPurchase = packetStore.hasActivePackets() && packet.isExtensible();
		ActivePacket activePacket = packetStore.getCurrentActivePacket();
		if (activePacket != null) {
			packetStore.extendPurchase = packetStore.extendPurchase && activePacket.getType().equals(packet.getType());
		}

		MetaInfo meta = MetaInfoHelper.getInstance(packetStore.context).buildMetaInfo();
		Poke poke = packet.getPoke();
		// For a non-empty poke, its id goes into the metadata and a redeemed event is posted
		// before the purchase is sent.
		if (poke != null && !poke.isEmpty()) {
			String pokeId = poke.getId();
			meta.setPokeid(pokeId);

			InteractionModels.PokeEvent pokeEvent = new InteractionModels.PokeEvent(
					InteractionModels.PokeEvent.PokeEventKind.POKE_CLIENT_REDEEMED, pokeId, packet.getId());
			EventBus.getDefault().post(pokeEvent);
		}

		// The same packet and metadata go out as two separate PacketWithMeta objects. One is
		// queued for the network job, and the other is posted on the bus, where onMessage picks it
		// up.
		ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_PURCHASE", new InteractionModels.PacketWithMeta(packet, meta));
		EventBus.getDefault().post(new InteractionModels.PacketWithMeta(packet, meta));
	}

	/**
	 * Listeners must not add or remove listeners inside this callback, because the for-each
	 * iterator would throw ConcurrentModificationException.
	 */
	protected final void notifyListeners(final PurchaseState newState) {
		for (Listener listener : listeners) {
			listener.onStateChanged(newState);
		}
	}

	/**
	 * Reads packetStore, so it can only be called once packetStore is set.
	 */
	public PurchaseState initialState() {
		return (packetStore.hasActivePackets()) ? PurchaseState.EXTEND_CONNECTION : PurchaseState.PURCHASE_CONNECTION;
	}
	
	int selectedIndex;
	Poke selectedPoke;
	
}
