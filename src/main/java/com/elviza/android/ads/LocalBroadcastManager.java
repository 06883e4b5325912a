/*
 * Keeps an app-wide registry of receivers indexed two ways: by receiver, for unregistering, and by
 * action, for lookup on send. sendBroadcast matches an intent against the records for its action,
 * puts the matches in a BroadcastRecord on a pending queue, and posts one handler message. The
 * main looper later drains that queue through executePendingBroadcasts. ReceiverRecord objects are
 * shared between both maps and every queued delivery list, so a dead flag set by
 * unregisterReceiver is seen by deliveries that are already queued.
 */
package com.elviza.android.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

/**
 * In-process broadcast bus: receivers register by IntentFilter and are called on the main looper,
 * never through the system broadcast mechanism.
 */
public final class LocalBroadcastManager {


    /**
     * Created lazily under INSTANCE_LOCK and never reset, so the first caller's application
     * context serves the whole process.
     */
    private static LocalBroadcastManager instance;
    private static final Object INSTANCE_LOCK = new Object();
    private static final String TAG = "LocalBroadcastManager";
    private static final boolean DEBUG = false;

    /**
     * The application context from getInstance; it is passed to every onReceive and used to
     * resolve the intent's MIME type.
     */
    private final Context context;
    private final Handler handler;
    /**
     * Both maps share the monitor of receiversByReceiver, so every read or write of either map,
     * and of pendingBroadcasts, must hold that lock.
     */
    private final HashMap<BroadcastReceiver, ArrayList<ReceiverRecord>> receiversByReceiver = new HashMap<>();
    private final HashMap<String, ArrayList<ReceiverRecord>> receiversByAction = new HashMap<>();
    /**
     * Broadcasts matched but not yet delivered, in send order; executePendingBroadcasts drains the
     * whole queue each time.
     */
    private final ArrayList<BroadcastRecord> pendingBroadcasts = new ArrayList<>();

    /**
     * The what value of the handler message that starts a drain.
     */
    public static final int MSG_EXECUTE_PENDING = 1;


    private LocalBroadcastManager(Context context) {
        this.context = context;
        // Bound to the main looper, so async deliveries always run on the main thread whatever
        // thread called sendBroadcast.
        this.handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any other what value falls through to Handler's default handling.
                if (msg.what == MSG_EXECUTE_PENDING) {
                    executePendingBroadcasts();
                } else {
                    super.handleMessage(msg);
                }
            }
        };
    }

    /**
     * Registering the same receiver twice adds a second record, so a matching intent reaches it
     * twice. A filter with no actions is stored but never matched, because lookup goes by action.
     */
    public void registerReceiver(@NonNull BroadcastReceiver receiver, @NonNull IntentFilter filter) {
        synchronized (receiversByReceiver) {
            final ReceiverRecord entry = new ReceiverRecord(filter, receiver);
            // One receiver may own several records, one per registerReceiver call.
            ArrayList<ReceiverRecord> filters = receiversByReceiver.get(receiver);
            if (filters == null) {
                filters = new ArrayList<>(1);
                receiversByReceiver.put(receiver, filters);
            }
            filters.add(entry);
            // The same record object goes under every action of the filter, so marking it dead
            // once hides it from all of them.
            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);
                filters = receiversByAction.get(action);
                if (filters == null) {
                    filters = new ArrayList<>(1);
                    receiversByAction.put(action, filters);
                }
                filters.add(entry);
            }
        }
    }

    /**
     * Returns true only when at least one filter matched. Delivery happens later on the main
     * thread, so the intent must not be changed after this call.
     */
    public boolean sendBroadcast(@NonNull Intent intent) {
        synchronized (receiversByReceiver) {
            // The fields that IntentFilter.match compares are read once, under the lock, before
            // the loop.
            final String action = intent.getAction();
            final String type = intent.resolveTypeIfNeeded(context.getContentResolver());
            final Uri data = intent.getData();
            final String scheme = intent.getScheme();
            final Set<String> categories = intent.getCategories();

            final boolean debug = (intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;
            if (debug) {
                intent.toString();
            }

            // Lookup uses only the action; an intent with no matching action returns false even if
            // type, data or categories would match.
            final ArrayList<ReceiverRecord> entries = receiversByAction.get(intent.getAction());
            if (entries != null) {
                if (debug) {
                    entries.toString();
                }
                ArrayList<ReceiverRecord> receivers = null;
                for (int i = 0; i < entries.size(); i++) {
                    ReceiverRecord receiver = entries.get(i);
                    if (debug) {
                        Objects.toString(receiver.filter);
                    }
                    // The queued flag stops one record being added twice to the same delivery
                    // list; it is cleared again before the lock is released.
                    if (receiver.queued) {
                        continue;
                    }

                    // A negative result from IntentFilter.match means no match; any value of zero
                    // or more is a match category.
                    int match = receiver.filter.match(action, type, scheme, data, categories, "LocalBroadcastManager");
                    if (match >= 0) {
                        if (debug) {
                            Integer.toHexString(match);
                        }
                        if (receivers == null) {
                            receivers = new ArrayList<>();
                        }
                        // Matches are collected in registration order for this action, which is
                        // the order in which they will be called.
                        receivers.add(receiver);
                        receiver.queued = true;
                    }
                }

                if (receivers != null) {
                    for (int i = 0; i < receivers.size(); i++) {
                        receivers.get(i).queued = false;
                    }
                    // The delivery list is built per send, so later registrations do not join a
                    // broadcast already queued, though the records in the list are shared.
                    pendingBroadcasts.add(new BroadcastRecord(intent, receivers));
                    // Only one pending message is kept; a single pass drains every broadcast
                    // queued until then.
                    if (!handler.hasMessages(MSG_EXECUTE_PENDING)) {
                        handler.sendEmptyMessage(MSG_EXECUTE_PENDING);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Delivers on the calling thread and also drains broadcasts queued earlier by other senders,
     * so it should be called on the main thread.
     */
    public void sendBroadcastSync(@NonNull Intent intent) {
        // When nothing matched, no drain runs.
        if (sendBroadcast(intent)) {
            executePendingBroadcasts();
        }
    }

    /**
     * Marks records dead before removing them, so broadcasts already queued skip this receiver
     * even though their lists still hold it.
     */
    public void unregisterReceiver(@NonNull BroadcastReceiver receiver) {
        synchronized (receiversByReceiver) {
            // The receiver's entry is removed first, so a second call for the same receiver finds
            // nothing and returns.
            final ArrayList<ReceiverRecord> filters = receiversByReceiver.remove(receiver);
            if (filters == null) {
                return;
            }
            // Each record's actions lead to the per-action lists, where every record of this
            // receiver is removed, not only this one; later passes over the same action find
            // nothing left.
            for (int i = filters.size() - 1; i >= 0; i--) {
                final ReceiverRecord filter = filters.get(i);
                filter.dead = true;
                for (int j = 0; j < filter.filter.countActions(); j++) {
                    String action = filter.filter.getAction(j);
                    ArrayList<ReceiverRecord> receivers = receiversByAction.get(action);
                    if (receivers != null) {
                        for (int k = receivers.size() - 1; k >= 0; k--) {
                            ReceiverRecord rec = receivers.get(k);
                            if (rec.receiver == receiver) {
                                rec.dead = true;
                                receivers.remove(k);
                            }
                        }
                        // Drops empty action lists so the action map does not keep keys with no
                        // receivers.
                        if (receivers.size() <= 0) {
                            receiversByAction.remove(action);
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds only the application context, so the singleton does not keep any Activity alive.
     */
    @NonNull
    public static LocalBroadcastManager getInstance(@NonNull Context context) {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return instance;
        }
    }


    /**
     * Loops until the queue is empty, so broadcasts sent from inside onReceive are delivered in
     * the same pass. Receivers are called outside the lock so they may register, unregister or
     * send without deadlock.
     */
    public void executePendingBroadcasts() {
        while (true) {
            final int size;
            final BroadcastRecord[] broadcasts;
            synchronized (receiversByReceiver) {
                // The queue is copied and cleared under the lock, so senders can add to it while
                // this batch is delivered, and the next loop iteration picks those up.
                size = pendingBroadcasts.size();
                if (size <= 0) {
                    break;
                }
                broadcasts = new BroadcastRecord[size];
                pendingBroadcasts.toArray(broadcasts);
                pendingBroadcasts.clear();
            }
            for (int i = 0; i < size; i++) {
                final BroadcastRecord record = broadcasts[i];
                // Example: two broadcasts queued, each matched by receivers A and B, reach them as
                // A, B, then A, B, in send order.
                final int receiverSize = record.receivers.size();
                for (int j = 0; j < receiverSize; j++) {
                    final ReceiverRecord receiver = record.receivers.get(j);
                    // Checked on each delivery because a receiver may be unregistered after its
                    // broadcast was queued, or by an earlier receiver in this pass.
                    if (!receiver.dead) {
                        receiver.receiver.onReceive(context, record.intent);
                    }
                }
            }
        }
    }

    /**
     * An intent paired with the records it matched when it was sent; the match is not redone at
     * delivery.
     */
    public static final class BroadcastRecord {
        public final Intent intent;
        public final ArrayList<ReceiverRecord> receivers;

        public BroadcastRecord(final Intent intent, final ArrayList<ReceiverRecord> receivers) {
            this.intent = intent;
            this.receivers = receivers;
        }
    }

    public static final class ReceiverRecord {
        public final IntentFilter filter;
        public final BroadcastReceiver receiver;
        /**
         * Set by unregisterReceiver. A dead record is skipped at delivery and never revives, since
         * registering again creates a new record.
         */
        public boolean dead;
        /**
         * True only inside one sendBroadcast call, while the lock is held.
         */
        public boolean queued;

        public ReceiverRecord(final IntentFilter filter, final BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }

        @NonNull
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder(128);
            builder.append("Receiver{");
            builder.append(receiver);
            builder.append(" filter=");
            builder.append(filter);
            // Dead records are tagged so a dump shows which queued entries will be skipped.
            if (dead) {
                builder.append(" DEAD");
            }
            builder.append("}");
            return builder.toString();
        }
    }

}
