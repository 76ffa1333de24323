/*
 * Only writes the flag, so the length of the quiet time is decided by whoever schedules this.
 */
package app.mainui;

/** Makes an ExternalLinkSpan clickable again once its quiet time is over. */
public final class SpanResetRunnable implements Runnable {
	public final ExternalLinkSpan span;

	public SpanResetRunnable(ExternalLinkSpan span) {
		this.span = span;
	}

	@Override
	public final void run() {
		this.span.clickable = true;
	}
}
