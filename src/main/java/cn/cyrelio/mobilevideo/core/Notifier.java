package cn.cyrelio.mobilevideo.core;

/**
 * A monitor that pairs one waiter with wakeup(). The waiter holds this monitor from before its
 * request is sent until it waits, so a reply's wakeup() can't come between and get lost.
 */
class Notifier {
    private boolean woken = false;

    synchronized void wakeup() {
        woken = true;
        notifyAll();
    }

    synchronized boolean waitForReply(int iTimeOut) {
        long dwEnterTime = System.currentTimeMillis();
        long dwCurrenTime = dwEnterTime;
        // a wakeup() from before the wait counts for no reply
        woken = false;
        try {
            // spurious wakeups wait on for the rest of the time
            while (!woken && dwCurrenTime - dwEnterTime < iTimeOut) {
                this.wait(iTimeOut - (dwCurrenTime - dwEnterTime));
                dwCurrenTime = System.currentTimeMillis();
            }
        } catch (InterruptedException e) {
            // an interrupt is no reply; the caller's thread keeps its interrupt status
            Thread.currentThread().interrupt();
        }

        // true when woken up before the timeout elapsed
        return woken;
    }
}
