/*
 * Runs one service action off the calling thread. Action 0 stops the control and subscriber
 * threads and closes the context. Any other action connects the service unless it is already
 * connected.
 */
package galrivan;

import android.util.Log;

import uk.org.xibo.xmr.GalriVanService;

public final class ServiceTask implements Runnable {
    public final int action;
    public final GalriVanService service;

    public ServiceTask(GalriVanService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public void run() {
        GalriVanService svc = this.service;

        switch(this.action) {
            case 0:
                try {
                    // controlThread must not be null here. Otherwise the outer catch logs the
                    // exception and none of the later cleanup runs.
                    svc.controlThread.shutdown();

                    // Give the listening threads time to stop
                    Thread.sleep(100);

                    // Clean up
                    if (svc.context != null) {
                        svc.context.close();
                        // Cleared so a second shutdown skips the close.
                        svc.context = null;
                    }

                    if (svc.subscriberThread != null && svc.subscriberThread.isAlive()) {
                        try {
                            svc.subscriberThread.interrupt();
                            // join waits until the thread has finished. If the waiting thread is
                            // interrupted, the field is not cleared.
                            svc.subscriberThread.join();
                            svc.subscriberThread = null;
                        } catch (InterruptedException ignore) {
                        }
                    }

                    if (svc.controlThread != null && svc.controlThread.isAlive()) {
                        try {
                            svc.controlThread.interrupt();
                            svc.controlThread.join();
                            svc.controlThread = null;
                        } catch (InterruptedException ignore) {
                        }
                    }
                } catch (Exception e) {
                    Log.e("XFA:XmrSubService", "Failed to close ZContext: " + e.getClass() + "/" + e.getMessage());
                }

                break;
            default:
                // Every nonzero action code takes this branch.
                if (!svc.connected) svc.connect();
        }
    }
}
