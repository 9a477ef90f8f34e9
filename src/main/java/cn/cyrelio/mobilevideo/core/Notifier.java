package cn.cyrelio.mobilevideo.core;

/**
 * A monitor that pairs one waiter with wakeup().
 */
class Notifier {
    synchronized void wakeup() {
        notifyAll();
    }

    synchronized boolean waitForReply(int iTimeOut) {
        long dwEnterTime = System.currentTimeMillis();
        long dwCurrenTime;
        try {
            long time = iTimeOut;
            // An interrupt is swallowed and counts as an early return, so the method gives true.
            this.wait(time);
        } catch (Exception e) {
        }

        dwCurrenTime = System.currentTimeMillis();
        // true when woken up before the timeout elapsed
        return (dwCurrenTime - dwEnterTime) < iTimeOut;
    }
}
