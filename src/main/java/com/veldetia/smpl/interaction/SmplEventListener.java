/*
 * Subscribes to account and packet payloads on the default EventBus and stores each one in the
 * AccountManager or PacketManager singleton. For most payloads it then posts an ActionEvent
 * announcing the update. Every handler runs on the main thread and stores the value before
 * posting, so subscribers to the ActionEvent read the new value. Creating an instance registers
 * it, so non-sticky events posted before that never reach it.
 */
package com.veldetia.smpl.interaction;

import android.content.Context;
import android.content.res.Resources;

import com.veldetia.smpl.event.ActionEvent;
import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.ErrorBalancePojo;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.pojo.ShareCode;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class SmplEventListener {
    private Context context;

    public SmplEventListener(Context c) {
        // The bus holds on to this listener, so keeping the application context instead of the
        // given one avoids keeping an Activity alive.
        context = c.getApplicationContext();
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this))
            bus.register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(HistoryPackets hp) {
        AccountManager am = AccountManager.getInstance(context);
        am.historyPackets = hp;

        EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.HISTORY_SUCCESS));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(ErrorBalancePojo errorBalance) {
        AccountManager am = AccountManager.getInstance(context);
        // An error balance response still stores its balance and reports BALANCE_SUCCESS, exactly
        // as the Balance handler below does.
        am.setBalance(errorBalance.getBalance());

        EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.BALANCE_SUCCESS));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(Balance balance) {
        AccountManager am = AccountManager.getInstance(context);
        am.setBalance(balance.getBalance());

        EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.BALANCE_SUCCESS));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(ShareCode sc) {
        AccountManager am = AccountManager.getInstance(context);
        am.setShareCode(sc.getSharecode());

        EventBus.getDefault().post(new ActionEvent(ActionEvent.ActionType.SHARE_CODE_SUCCESS));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEventMainThread(EventPoster.StringPair sp) {
        PacketManager pm = PacketManager.getInstance(context);
        Resources res = context.getResources();
        // The too-many-purchases error is shown with the number of active packets
        if (res.getResourceEntryName(R.string.err_too_many_purchases).equals(sp.value)) {
            // The match compares the string resource's entry name with sp.value, not its text. On
            // a match, the current number of active packets is formatted into that message;
            // otherwise the pair's key is stored.
            pm.lastPackageName = res.getString(R.string.err_too_many_purchases,
                    PacketManager.getInstance(context).activePacketInfo.getActivePackets().size());
        } else {
            pm.lastPackageName = sp.key;
        }
        // lastPacketType receives sp.value in both branches.
        PacketManager.getInstance(context).lastPacketType = sp.value;
    }
}
