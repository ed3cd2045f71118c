/*
 * Wraps each registered BroadcastReceiver in a proxy so that broadcasts whose action matches a
 * registered DelegateIntentFilter are handed to that filter on a shared background executor, while
 * other broadcasts go straight to the wrapped receiver. The register variant of delegate creates
 * or reuses the proxy and hands it to the caller's register function. The unregister variant
 * removes it, unregisters it and releases it so pending work is cancelled. Each proxy runs at most
 * one filter task at a time, and a newer matching broadcast cancels the older task first. Filters
 * return results through a ReceiverDelegate, which either posts delivery to mHandler or asks for a
 * delayed retry.
 */
package com.norrelio.compat.content;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ReceiverDelegateManager {
	private static final boolean DEBUG = false;

	private static final String TAG = "ReceiverDelegateManager";

	/**
	 * Two threads shared by every manager; filter tasks and their retries run here, so
	 * filter.onReceive never runs on the thread that received the broadcast.
	 */
	private static final ScheduledExecutorService gScheduledExecutorService = Executors.newScheduledThreadPool(2);

	private static final Map<Application, ReceiverDelegateManager> gInstances = new Hashtable<Application, ReceiverDelegateManager>();

	/**
	 * Holding the lock across get and put makes the check-then-create atomic, so two threads
	 * cannot build two managers for one Application.
	 */
	public static ReceiverDelegateManager forApplication(Application app) {
		synchronized (gInstances) {
			ReceiverDelegateManager mgr = gInstances.get(app);
			if (mgr == null) {
				mgr = new ReceiverDelegateManager(app);
				gInstances.put(app, mgr);
			}
			return mgr;
		}
	}

	private final Application mApp;

	/**
	 * Keyed by the caller's receiver so that registering it again reuses one proxy and
	 * unregistering can find that proxy.
	 */
	private final Map<BroadcastReceiver, ReceiverDelegateImpl> mReceiverDelegates =
		new Hashtable<BroadcastReceiver, ReceiverDelegateImpl>();
	/**
	 * Order matters: onReceive picks the first filter whose action matches, and addFilter rejects
	 * entries already present by equals.
	 */
	private final List<DelegateIntentFilter> mDelegateIntentFilters = new ArrayList<DelegateIntentFilter>();
	/**
	 * A Handler built without a Looper binds to the thread that constructs the manager; deliveries
	 * are posted to that thread.
	 */
	private final Handler mHandler = new Handler();

	public ReceiverDelegateManager(Application app) {
		mApp = app;
	}

	/**
	 * A null receiver gets no proxy, so f receives null; the Intent f returns is passed back
	 * unchanged.
	 */
	public Intent delegate(RegisterReceiverFunction f, BroadcastReceiver receiver, IntentFilter filter) {
		ReceiverDelegateImpl delegate = null;
		if (receiver != null) {
			synchronized (mReceiverDelegates) {
				delegate = mReceiverDelegates.get(receiver);
				if (delegate == null) {
					delegate = new ReceiverDelegateImpl(receiver);
					mReceiverDelegates.put(receiver, delegate);
				}
			}
		}
		return f.apply(delegate, filter);
	}

	/**
	 * A receiver that was never delegated, or was already removed, is passed to f as is; a found
	 * proxy is unregistered before being released.
	 */
	public void delegate(UnregisterReceiverFunction f, BroadcastReceiver receiver) {
		ReceiverDelegateImpl delegate = null;
		synchronized (mReceiverDelegates) {
			delegate = mReceiverDelegates.remove(receiver);
		}
		if (delegate != null) {
			f.apply(delegate);
			delegate.release();
		} else {
			f.apply(receiver);
		}
	}

	public void addFilter(DelegateIntentFilter filter) {
		synchronized (mDelegateIntentFilters) {
			if (!mDelegateIntentFilters.contains(filter)) {
				mDelegateIntentFilters.add(filter);
			}
		}
	}

	public void removeFilter(DelegateIntentFilter filter) {
		synchronized (mDelegateIntentFilters) {
			mDelegateIntentFilters.remove(filter);
		}
	}

	/**
	 * The proxy's own monitor guards mCurrentState, mReleased and each TaskState's running flag
	 * and future; wait and notifyAll on it let cancel wait for execute.
	 */
	private class ReceiverDelegateImpl extends BroadcastReceiver {
		private final BroadcastReceiver mReceiver;

		private boolean mReleased = false;
		private TaskState mCurrentState = null;

		public ReceiverDelegateImpl(BroadcastReceiver receiver) {
			mReceiver = receiver;
		}

		/**
		 * After release, prepare schedules nothing and already posted deliveries are dropped.
		 */
		public synchronized void release() {
			mReleased = true;
			cancel();
		}

		public synchronized void cancel() {
			while (mCurrentState != null) {
				mCurrentState.future.cancel(true);
				// A task not yet started is simply dropped; a running one is interrupted, then
				// waited for until execute clears mCurrentState, which ends the loop.
				if (mCurrentState.running)/* running */{
					try {
						wait();// wait until the running task has finished
					} catch (Exception e) {
						// ignore exceptions from interrupt
					}
				} else {
					mCurrentState = null;
					notifyAll();
					break;
				}
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean delegated = false;
			String action = intent.getAction();
			// When no filter matches, the wrapped receiver is called directly, on this same
			// thread.
			synchronized (mDelegateIntentFilters) {
				for (DelegateIntentFilter f : mDelegateIntentFilters) {
					if (f.matchAction(action)) {
						delegated = true;

						prepare(f, context, intent);

						break;
					}
				}
			}
			if (!delegated) {
				mReceiver.onReceive(context, intent);
			}
		}

		private synchronized void prepare(DelegateIntentFilter filter, Context context, Intent intent) {
			// Cancelling first keeps at most one task per proxy; a new broadcast replaces the old
			// one even while that one is mid-run.
			cancel();

			if (!mReleased) {
				final TaskState state = new TaskState(filter, context, intent);
				state.delegate = new ReceiverDelegate() {
					@Override
					public Application getApplication() {
						return mApp;
					}

					@Override
					public BroadcastReceiver getReceiver() {
						return mReceiver;
					}

					@Override
					public void deliver(final Context context, final Intent intent) {
						// Only valid while the filter's onReceive is executing for this state;
						// calls made after it returns throw.
						if (!state.running)
							throw new IllegalStateException();

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Checked when the post runs, so an unregister between posting and
								// running drops the delivery.
								if (!mReleased) {
									mReceiver.onReceive(context, intent);
								}
							}
						});
					}

					@Override
					public void tryagain(long delay) {
						if (!state.running)
							throw new IllegalStateException();

						// Read by execute once onReceive returns; for example tryagain(500) reruns
						// the same filter with the same filterState after 500 ms.
						state.tryAgainDelay = delay;
					}
				};
				state.runnable = new Runnable() {
					@Override
					public void run() {
						execute(state);
					}
				};
				state.future = gScheduledExecutorService.schedule(state.runnable, 0, TimeUnit.MILLISECONDS);

				mCurrentState = state;
				notifyAll();
			}
		}

		private void execute(TaskState state) {
			synchronized (this) {
				// A task whose future was cancelled before it started never sets running, so the
				// filter is skipped.
				if (!state.future.isCancelled()) {
					state.running = true;
				}

				// Reset the try again delay value
				state.tryAgainDelay = -1l;
			}
			if (state.running) {
				state.filter.onReceive(state.delegate, state.context, state.intent, state.filterState);
			}
			synchronized (this) {
				// Set to stop running state
				state.running = false;

				// A rerun reuses the runnable and filterState but replaces future, so a later
				// cancel targets the pending rerun.
				if (!state.future.isCancelled() && state.tryAgainDelay >= 0l) {
					// Schedule the next run if needed
					state.future =
						gScheduledExecutorService.schedule(state.runnable, state.tryAgainDelay, TimeUnit.MILLISECONDS);
				} else if (mCurrentState == state) {
					// Cleared only if still current, because prepare may already have installed a
					// newer state.
					mCurrentState = null;
					notifyAll();
				}
			}
		}
	}

	private static class TaskState {
		public final DelegateIntentFilter filter;
		public final Context context;
		public final Intent intent;
		/**
		 * Lives across retries of one broadcast and lets the filter carry state between runs; each
		 * new broadcast starts with an empty Bundle.
		 */
		public final Bundle filterState = new Bundle();
		public boolean running = false;
		public ReceiverDelegate delegate = null;
		public Runnable runnable = null;
		public ScheduledFuture<?> future = null;
		public long tryAgainDelay = -1l;

		public TaskState(DelegateIntentFilter f, Context context, Intent intent) {
			this.filter = f;
			this.context = context;
			this.intent = intent;
		}
	}

	/**
	 * Lets the caller supply the real register call, so the manager never registers anything
	 * itself.
	 */
	public interface RegisterReceiverFunction {
		Intent apply(BroadcastReceiver receiver, IntentFilter filter);
	}

	public interface UnregisterReceiverFunction {
		void apply(BroadcastReceiver receiver);
	}
}
