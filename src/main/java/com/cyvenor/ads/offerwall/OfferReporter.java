/*
 * Keeps a queue of offers that is mirrored as JSON in shared preferences, and regularly pushes
 * each offer's status through Offer methods. The static entry points share one lazily created
 * instance. addOffer and start launch a background loop that sleeps a jittered interval and then
 * calls postProcess, which runs confirmAll. confirmAll reloads the queue from preferences, checks
 * the network and handles each offer by its status: it keeps the offer, drops it, or moves it to a
 * capped error log, and then saves the queue again. The static lock guards the started flag, the
 * instance and the loop; the queue object guards stored history and errors; and the instance
 * monitor guards the marker for a confirm run in progress.
 */
package com.cyvenor.ads.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiActivitya;
import com.cyvenor.common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * リスト送信処理
 */
public class OfferReporter {
    /**
     * Prefix put on every log message from this class.
     */
    protected static final String notifyTag = "_Notify";

    /**
     * Created by getInstance under lock; getSavedHistory and getLocalErrors read it without
     * creating it and return "" until it exists.
     */
    private static OfferReporter instance = null;

    private static Object lock = new Object();

    /**
     * Set under lock by start and addOffer and cleared by stop; the loop thread reads it each
     * cycle without the lock, so it is volatile.
     */
    private static volatile boolean started = false;

    /**
     * The loop thread of the latest start. A loop that a later start replaced ends.
     */
    private static volatile Thread loopThread;

    /**
     * In-memory copy of the stored history, reloaded from preferences at the start of addHistory,
     * confirmAll and resetAllOfferStatus. It is also the monitor for every read and write of the
     * stored history and error keys.
     */
    private final Queue<Offer> pendingOffers;

    /**
     * Set only when confirmAll passes its minimum-interval check; postProcess and confirmAll
     * measure elapsed time from it. While it is still 0, the whole epoch time counts as elapsed.
     */
    private long lastConfirmTime = 0l;

    /**
     * -1 means no confirm run; 0 or more is the queue size taken when the current run began.
     */
    private Integer queuedCount = -1;

    /**
     * A parse failure is logged, and the queue stays empty because the load clears it before
     * parsing.
     */
    private OfferReporter() {
        this.pendingOffers = new ConcurrentLinkedQueue<Offer>();

        try {
            loadSavedOfferHistories();
        } catch (JSONException e) {
            Logger.log(OfferReporter.class.toString(), "Error while loading offer histories " + Log.getStackTraceString(e), e);
        }
    }

    /**
     * Calling getInstance first ensures the loop thread finds instance non-null. Repeated calls
     * while started do nothing. After stop, a call starts a fresh thread, and the old one exits
     * when it wakes, because loopThread no longer names it.
     */
    protected final static void start() {
        synchronized (lock) {
            OfferReporter reporter = OfferReporter.getInstance();
            if (!started) {
                started = true;
                reporter.startConfirmThread("Reporter start!");
            }
            return;
        }
    }

    /**
     * If addHistory throws, this call does not start the loop.
     */
    protected final static void addOffer(Offer offer) {
        synchronized (lock) {
            OfferReporter reporter = OfferReporter.getInstance();
            try {
                reporter.addHistory(offer);
                if (!started) {
                    started = true;
                    reporter.startConfirmThread("Reporter start!");
                }
            } catch (JSONException e) {
                Logger.log(OfferReporter.class.toString(), "Reporter Failed to add campaign " + Log.getStackTraceString(e), e);
            }
        }
    }

    /**
     * Callers already hold lock, so this lock is re-entered. loopThread is set before start(), so
     * the new thread's first loop check sees itself as current. An InterruptedException ends the
     * loop.
     */
    private void startConfirmThread(final String message) {
        synchronized (lock) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The first sleep uses the raw setting; only later sleeps are jittered by
                        // computeDelay.
                        long sleepMillis = SettingsLoader.getLong("bg_confirming_sleep_millisec");
                        String message2 = message;
                        // The loop ends only after stop() clears started, or a later start
                        // replaces this thread, and the current sleep ends.
                        while (started && loopThread == Thread.currentThread()) {
                            StringBuffer buffer = new StringBuffer(message2).append(" : sleep time = ").append(sleepMillis).append("ms");
                            Logger.log(OfferReporter.class.toString(), notifyTag + "Reporter.checkProcessAndConfirmAll() " + buffer.toString());
                            Thread.sleep(sleepMillis);
                            Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.checkProcessAndConfirmAll() : "
                                    + "Thread for Reporter.postProcess finished to sleep " + sleepMillis + " ms");
                            // postProcess takes the static lock, so this call waits while start,
                            // addOffer or stop hold it. Its return text becomes the next cycle's
                            // log message.
                            message2 = instance.postProcess(sleepMillis);
                            sleepMillis = computeDelay(sleepMillis);
                        }
                        Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.checkProcessAndConfirmAll() " + "stop background process. ");
                    } catch (InterruptedException e) {
                        Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.checkProcessAndConfirmAll() " + e.getClass() + " " + e.getMessage(), e);
                    }
                }
            });

            loopThread = thread;
            thread.start();
        }
    }

    private long computeDelay(long sleepMillis) {
        Random random = new Random();
        // For sleepMillis of 10 or more the result is sleepMillis plus or minus less than a tenth
        // of it, because nextLong() % can be negative: 60000 gives 54001 to 65999. A value of zero
        // or below falls back to 60000.
        return sleepMillis <= 0 ? 60000l : random.nextLong() % (sleepMillis / 10) + sleepMillis;
    }

    /**
     * Only the flag is cleared. A sleeping loop finishes its sleep, postProcess returns without
     * confirming, and the loop then exits.
     */
    protected final static void stop() {
        synchronized (lock) {
            OfferReporter.started = false;
        }
    }

    /**
     * Reloads first, so the duplicate check sees the saved entries. An offer matching on app id,
     * campaign id and package name with status 11 or 12 is removed, and the scan goes on, so the
     * new offer takes its place at the tail. Any other matching status makes the method return
     * without adding or saving. In that case, removals from earlier matches exist only in memory
     * until the next reload.
     */
    private void addHistory(Offer newOffer) throws JSONException {
        synchronized (pendingOffers) {
            Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.addHistory()");

            loadSavedOfferHistories();
            for (Iterator<Offer> iterator = pendingOffers.iterator(); iterator.hasNext();) {
                Offer oldOffer = iterator.next();
                if (newOffer.getAppId().equals(oldOffer.getAppId()) && newOffer.getCampaignId().equals(oldOffer.getCampaignId()) && newOffer.getPackageName().equals(oldOffer.getPackageName())) {
                    Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.addHistory() " + newOffer.getAppId() + ":" + newOffer.getPackageName() + " already in queue");
                    if (oldOffer.getStatus() == 11 || oldOffer.getStatus() == 12) {
                        Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.addHistory() " + newOffer.getAppId() + ":" + newOffer.getPackageName()
                                + " is replaced as status if before logging");
                        iterator.remove();
                        continue;
                    }

                    return;
                }
            }
            Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.addHistory() do notification of tap. " + newOffer.getAppId() + '=' + newOffer.getPackageName());

            // Appended at the tail; sequence numbers are assigned when the history is saved.
            pendingOffers.add(newOffer);

            Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.addHistory() " + pendingOffers.toString());

            saveOfferHistories();
        }
    }

    /**
     * Returns the raw stored JSON, or "" if no instance has been created; it never creates one.
     */
    protected static String getSavedHistory() throws JSONException {
        return (instance != null) ? OfferReporter.instance.loadSavedHistory() : "";
    }

    /**
     * getStatus is read again for each check, so a status changed by an earlier call in this pass
     * can trigger a later branch. checkStatus runs for every non-null offer. Exceptions propagate
     * to confirmAll, whose finally still sorts the offer by status.
     */
    private void sendOfferStatus(Offer offer) throws Exception {
        if (offer != null) {
            if (GoogleApiActivitya.F == offer.getStatus() || GoogleApiActivitya.q == offer.getStatus()) {
                Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.sendOfferStatus() do notification of installing. " + offer.getAppId() + '=' + offer.getPackageName());
                offer.notifyInstalling();
            }
            if (GoogleApiActivitya.E == offer.getStatus() || GoogleApiActivitya.u == offer.getStatus()) {
                Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.sendOfferStatus() do confirm installing result. " + offer.getAppId() + '=' + offer.getPackageName());
                offer.confirmInstallResult();
            }
            if (GoogleApiActivitya.S == offer.getStatus()) {
                Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.sendOfferStatus() do retrieve installing result. " + offer.getAppId() + '=' + offer.getPackageName());
                offer.retrieveInstallResult();
            }

            offer.checkStatus();
        }
    }

    /**
     * getInstance guarantees instance is non-null. The isConfirming check and the thread start are
     * not atomic, so confirmAll repeats the check under the instance monitor.
     */
    protected static void triggerConfirm() {
        OfferReporter.getInstance();

        if (instance != null) {
            if (!instance.isConfirming()) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        instance.confirmAll();
                    }

                });
                t.start();
            }
        }
    }

    protected static void resetOfferStatus() {
        OfferReporter.getInstance().resetAllOfferStatus();
    }

    protected static String getLocalErrors() {
        return instance != null ? instance.loadLocalErrors() : "";
    }

    /**
     * The constructor, and so the first history load, runs under lock once.
     */
    private static final OfferReporter getInstance() {
        synchronized (OfferReporter.lock) {
            if (instance == null) {
                instance = new OfferReporter();
            }
            return instance;
        }
    }

    /**
     * Replaces the whole stored history with the current queue. commit writes synchronously; its
     * result is returned, and the callers shown ignore it.
     */
    private boolean saveOfferHistories() throws JSONException {
        synchronized (pendingOffers) {
            String json = buildHistoryJson();

            Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.saveOfferHistories() " + json);

            SharedPreferences.Editor editor = Const.getPreferences().edit();
            editor.putString("cyvenor_tap_history", json);
            return editor.commit();
        }
    }

    /**
     * Mutates each offer's sequence while building the JSON: a queue of A, B, C gets 0, 1, 2. An
     * empty queue yields "{}".
     */
    private String buildHistoryJson() throws JSONException {
        synchronized (pendingOffers) {
            int seq = 0;

            JSONObject j = new JSONObject();
            for (Iterator<Offer> iterator = pendingOffers.iterator(); iterator.hasNext();) {
                Offer offer = iterator.next();

                offer.setSequence(seq++);
                // Entries are keyed by app id, campaign id and package name, as duplicates are told
                // apart in addHistory. Sequence numbers follow queue order, starting at 0.
                j.put(offer.getKey(), offer.toJSON());
            }

            return j.toString();
        }
    }

    /**
     * Returns "" when nothing has been saved, which loadSavedOfferHistories treats as no history.
     */
    private String loadSavedHistory() throws JSONException {
        return Const.getPreferences().getString("cyvenor_tap_history", "");
    }

    private void loadSavedOfferHistories() throws JSONException {
        synchronized (pendingOffers) {
            // The queue is cleared rather than replaced, as it is also the lock. An empty stored
            // string leaves it empty, and loaded offers are put in Offer's natural order.
            pendingOffers.clear();
            String json = loadSavedHistory();
            Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.loadSavedOfferHistories() " + json);

            if (json.length() > 0) {
                JSONObject j = new JSONObject(json);
                List<Offer> list = new ArrayList<Offer>();
                for (Iterator<String> iterator = j.keys(); iterator.hasNext();) {
                    JSONObject offerJSON = (JSONObject) j.get(iterator.next());
                    list.add(new Offer(offerJSON));
                }

                Collections.sort(list);

                pendingOffers.addAll(list);
            }
        }
    }

    /**
     * Runs under the static lock. Example: after a 60000 ms sleep, a confirm started by
     * triggerConfirm 20000 ms earlier gives an elapsed time of 20000, which is below 60000, so
     * this cycle is skipped.
     */
    public String postProcess(long sleepMillis) {
        synchronized (lock) {
            if (!started) {
                return "stop background process. ";
            }

            // sleepMillis is the sleep just finished. A confirm newer than that skips this cycle, and
            // the returned text becomes the next loop log message.
            long elapsed = System.currentTimeMillis() - this.lastConfirmTime;
            if (elapsed < sleepMillis) {
                return "Skip and post delayed!";
            }

            Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.checkProcessAndConfirmAll() do confirm queue.");
            // confirmAll may also return early without processing if another run is active, too
            // little time has passed, or the network is down.
            int qNum = confirmAll();

            Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.checkProcessAndConfirmAll() " + new StringBuffer("Queue count is ").append(qNum).toString());

            return "Unconfirmed count post delayed!";
        }
    }

    /**
     * Reloads, resets every offer's status, and saves in finally. The finally runs on every path,
     * including an empty queue or a failed load, and writes whatever the queue holds then.
     */
    protected void resetAllOfferStatus() {
        synchronized (pendingOffers) {
            try {
                loadSavedOfferHistories();

                if (pendingOffers != null && pendingOffers.size() != 0) {
                    for (Offer offer : pendingOffers) {
                        offer.resetStatus();
                    }
                    return;
                }
            } catch (Exception e1) {
                Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.resetAllOfferStatus() " + e1.getClass().getName() + ' ' + e1.getMessage(), e1);
                return;
            } finally {
                try {
                    saveOfferHistories();
                } catch (JSONException e) {
                    Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.resetAllOfferStatus() " + e.getClass().getName() + ' ' + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Re-entered from confirmAll's synchronized block, as the monitor is reentrant.
     */
    protected boolean isConfirming() {
        synchronized (this) {
            if (queuedCount >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the queue size after the run. Every return inside the try, including the empty,
     * too-soon and offline returns, passes through finally, which saves the queue and resets
     * queuedCount to -1. Example: with a 30000 ms minimum and a confirm 10000 ms ago, it returns
     * the size unprocessed and leaves lastConfirmTime unchanged.
     */
    protected int confirmAll() {
        synchronized (this) {
            // A count of 0 or more means another run is in progress; its starting count is
            // returned instead of running twice. Otherwise this run marks itself as running.
            if (isConfirming()) {
                return queuedCount;
            }
            queuedCount = pendingOffers.size();
        }

        synchronized (pendingOffers) {
            try {
                loadSavedOfferHistories();

                if (pendingOffers == null || pendingOffers.size() == 0) {
                    return 0;
                } else {
                    long elapsed = System.currentTimeMillis() - lastConfirmTime;
                    long minMillis = SettingsLoader.getLong("minimum_execution_millisec");
                    if (elapsed < minMillis) {
                        return pendingOffers.size();
                    } else {
                        synchronized (this) {
                            queuedCount = this.pendingOffers.size();
                        }
                        // Updated before the network check, so an offline attempt still counts for
                        // the minimum interval and for postProcess skipping.
                        lastConfirmTime = System.currentTimeMillis();

                        Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.confirmAll() the history queue is loaded.");
                    }
                }

                NetworkInfo netInfo = ((ConnectivityManager) Factory.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

                if (netInfo == null) {
                    Logger.log(OfferReporter.class.toString(), notifyTag + " _Noti null");
                    return pendingOffers.size();
                }

                if (!netInfo.isConnected()) {
                    Logger.log(OfferReporter.class.toString(), notifyTag + " _Noti !netInfo.isConnected()");
                    return pendingOffers.size();
                }

                Logger.log(OfferReporter.class.toString(), notifyTag + " Report.confirmAll() the confirming network is passed.");

                // Offers that survive collect here while the live queue is drained by poll, then
                // go back in their original relative order.
                Queue<Offer> pendingQueue = new ConcurrentLinkedQueue<Offer>();

                while (!pendingOffers.isEmpty()) {
                    Offer offer = pendingOffers.poll();

                    // Offers on hold skip sending: those with an error go to the error log and
                    // leave the queue, and the rest are kept.
                    if (offer.isOnHold()) {
                        if (offer.hasError()) {
                            saveLocalError(offer);
                            continue;
                        }
                        pendingQueue.add(offer);
                        continue;
                    }

                    // An offer whose isSendOfferStatus is false still reaches the status switch in
                    // finally.
                    try {
                        if (offer.isSendOfferStatus()) {
                            sendOfferStatus(offer);
                        }
                    } catch (Exception e) {
                        Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.confirmAll() " + e.getClass().getName() + ' ' + e.getMessage(), e);
                        continue;
                    } finally {
                        // status 202 and unknown statuses go on with the next offer even when an error is thrown
                        switch (offer.getStatus()) {
                            case 101:
                                break;

                            case 201:
                                if (offer.hasError()) {
                                    saveLocalError(offer);
                                } else {
                                    pendingQueue.add(offer);
                                }
                                break;

                            case 202:
                                if (offer.hasError()) {
                                    saveLocalError(offer);
                                } else {
                                    pendingQueue.add(offer);
                                }
                                continue;

                            default:
                                pendingQueue.add(offer);
                                continue;
                        }
                    }
                }

                // The refilled queue is what the finally saves and what the final size counts.
                pendingOffers.addAll(pendingQueue);
            } catch (Exception e) {
                Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.confirmAll() " + e.getClass().getName() + ' ' + e.getMessage(), e);
            } finally {
                try {
                    saveOfferHistories();
                } catch (JSONException e) {
                    Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.confirmAll() " + e.getClass().getName() + ' ' + e.getMessage(), e);
                }

                synchronized (this) {
                    queuedCount = -1;
                }
            }
            return pendingOffers.size();
        }
    }

    /**
     * Returns "" when no errors have been stored.
     */
    protected String loadLocalErrors() {
        return Const.getPreferences().getString("cyvenor_tap_errors", "");

    }

    /**
     * Uses the same JSON layout as the history, an object of offer objects, and sorts the result
     * in Offer's natural order.
     */
    protected List<Offer> parseLocalErrors() throws JSONException {
        synchronized (pendingOffers) {
            List<Offer> list = new ArrayList<Offer>();

            String errorJson = loadLocalErrors();
            if (errorJson.length() > 0) {
                JSONObject j = new JSONObject(errorJson);
                for (Iterator<String> iterator = j.keys(); iterator.hasNext();) {
                    JSONObject offerJSON = (JSONObject) j.get(iterator.next());
                    list.add(new Offer(offerJSON));
                }

                Collections.sort(list);
            }
            return list;
        }
    }

    /**
     * Because the list is sorted first, index 0 is the first offer in Offer's order. Example: 20
     * stored entries become 19, and the add makes 20. The whole error key is then rewritten and
     * committed synchronously.
     */
    private boolean saveLocalError(Offer offer) throws JSONException {
        synchronized (pendingOffers) {
            List<Offer> list = parseLocalErrors();
            //長すぎるものはリストから削除
            // Oldest entries are removed until 19 remain, so the log holds at most 20 after
            // the add. Entries are keyed as in the history, so a repeat offer replaces the stored
            // one.
            while (list.size() >= 20) {
                list.remove(0);
            }
            //一つ追加
            list.add(offer);

            JSONObject j = new JSONObject();
            for (Offer item : list) {
                j.put(item.getKey(), item.toJSON());
            }

            String json = j.toString();
            Logger.log(OfferReporter.class.toString(), notifyTag + " Reporter.saveLocalError() " + json);
            SharedPreferences.Editor editor = Const.getPreferences().edit();
            editor.putString("cyvenor_tap_errors", json);
            return editor.commit();
        }
    }
}
