package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import app.coroutine.a0_2;
import app.coroutine.h0_2;
import app.coroutine.h1_2;
import app.coroutine.k0_2;
import app.coroutine.l0_2;
import app.coroutine.l_2;
import app.coroutine.n_2;
import app.coroutine.s_2;

import java.lang.reflect.Method;
import java.util.concurrent.locks.LockSupport;

/**
 * Mode 0 runs the update coroutine to completion on the calling thread. Any other mode restarts
 * the activity, using reflection through z.b_2 before API 28.
 */
public final class ActivityRestarter implements Runnable {
	public final Activity activity;
	public final int mode;

	public ActivityRestarter(Activity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			switch (this.mode) {
				default: {
					Activity activity1 = this.activity;
					// An activity that is already finishing is not restarted.
					if (!activity1.isFinishing()) {
						Handler handler = z.b_2.g;
						Method relaunchMethod = z.b_2.f;
						int sdkInt = Build.VERSION.SDK_INT;
						if (sdkInt >= 28) {
							activity1.recreate();
						} else {
							// Before API 28 try the reflective restart first; any failure ends in a plain recreate()
							fallback: {
								// On API 26 and 27 the relaunch method is required. On all
								// versions z.b_2.e or z.b_2.d must exist, or control jumps to the
								// plain recreate().
								if ((sdkInt != 26 && sdkInt != 27 || relaunchMethod != null) && (z.b_2.e != null || z.b_2.d != null)) {
									failed: {
										Object token;
										Object receiver;
										Application application;
										z.a_2 currentActivityExtractor;
										int useRelaunch;
										try {
											token = z.b_2.c.get(activity1);
											// Without a token or receiver, the plain recreate()
											// runs.
											if (token == null) {
												break fallback;
											}
											receiver = z.b_2.b.get(activity1);
											if (receiver == null) {
												break fallback;
											}
											application = activity1.getApplication();
											currentActivityExtractor = new z.a_2(activity1);
											// The extractor is registered before the restart. The
											// posted d_2 with 6 removes it again on both the
											// success and the failure path.
											application.registerActivityLifecycleCallbacks(currentActivityExtractor);
											handler.post(new androidx.fragment.app.d_2(currentActivityExtractor, token, 5));
											useRelaunch = sdkInt != 26 && sdkInt != 27 ? 0 : 1;
										} catch (Throwable e) {
											break failed;
										}
										restarted: {
											Throwable failure;
											if (useRelaunch != 0) {
												try {
													Integer zero = 0;
													Boolean no = Boolean.FALSE;
													relaunchMethod.invoke(receiver, token, null, null, zero, no, null, null, no, no);
													break restarted;
												} catch (Throwable e) {
													failure = e;
												}
											} else {
												try {
													activity1.recreate();
													break restarted;
												} catch (Throwable e) {
													failure = e;
												}
											}
											try {
												handler.post(new androidx.fragment.app.d_2(application, currentActivityExtractor, 6));
												// The failure is thrown inside this try, so it is
												// swallowed and the plain recreate() below runs.
												throw failure;
											} catch (Throwable e) {
												break failed;
											}
										}
										try {
											handler.post(new androidx.fragment.app.d_2(application, currentActivityExtractor, 6));
											// A successful restart returns here and skips the
											// plain recreate().
											return;
										} catch (Throwable e) {
										}
									}
								}
							}
							activity1.recreate();
						}
					}
					break;
				}
				// Blocks the current thread until the coroutine completes. If the context has no
				// dispatcher, a0_2.a is added, and the thread's event loop is used.
				case 0: {
					l_2 failure = null;
					UpdateCoroutine block = new UpdateCoroutine(this.activity, null, 1);
					Thread thread = Thread.currentThread();
					h0_2 eventLoop = h1_2.a();
					boolean foldNeeded = (Boolean) eventLoop.k(Boolean.FALSE, n_2.j);
					r2.h context;
					if (!foldNeeded) {
						context = eventLoop;
					} else {
						r2.h emptyContext = r2.i_2.g_2;
						context = (r2.h) (foldNeeded ? eventLoop.k(emptyContext, n_2.i) : eventLoop);
						emptyContext.j(context);
					}
					n3.e_2 dispatcher = a0_2.a;
					r2.h newContext = context != dispatcher && context.f(r2.d_2.g) == null ? context.j(dispatcher) : context;
					j3.c coroutine = new j3.c(newContext, thread, eventLoop);
					coroutine.M(s_2.DEFAULT, coroutine, block);
					h0_2 loop = coroutine.k;
					if (loop != null) {
						int flags = h0_2.l;
						loop.w(false);
					}
					finished: {
						try {
							// The thread parks until the state stops being k0_2 and wakes at the
							// event loop's next deadline. An interrupt cancels the coroutine and
							// throws InterruptedException.
							while (!Thread.interrupted()) {
								long timeout = loop != null ? loop.x() : Long.MAX_VALUE;
								if (!(coroutine.y() instanceof k0_2)) {
									break finished;
								}
								LockSupport.parkNanos(coroutine, timeout);
							}
							InterruptedException interrupted = new InterruptedException();
							coroutine.n(interrupted);
							throw interrupted;
						} finally {
							// The event loop is released even when the wait is interrupted.
							if (loop != null) {
								int flags = h0_2.l;
								loop.u(false);
							}
						}
					}

					Object state = coroutine.y();
					l0_2 boxed;
					// An l0_2 wrapper is unpacked first. An l_2 state carries a failure, which is
					// rethrown.
					if (state instanceof l0_2) {
						boxed = (l0_2) state;
					} else {
						boxed = null;
					}
					if (boxed != null) {
						k0_2 unboxed = boxed.a;
						if (unboxed != null) {
							state = unboxed;
						}
					}
					if (state instanceof l_2) {
						failure = (l_2) state;
					}
					if (failure != null) {
						throw failure.a;
					}
					break;
				}
			}
		} catch (Throwable undeclared) {
			// rethrow lets checked throwables escape run(), which declares none.
			throw rethrow(undeclared);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
