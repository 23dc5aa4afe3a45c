/*
 * Holds app-wide mutable state that the models reach through App.self.state. This covers caches,
 * the two shared media players, billing data, and the tour and place that are currently selected.
 */
package app.project.models;

import app.project.misc.Tracker;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.impl.client.DefaultHttpClient;
import org.zalnevex.billing.BillingHelper;
import org.zalnevex.billing.util.Purchase;

public class State {
    public Tracker trackerInst = null;
    public ConcurrentHashMap<String, Integer> downloadProgressMap = new ConcurrentHashMap<String, Integer>();
    /**
     * Volatile only protects the array reference, not writes to its elements.
     */
    public volatile DefaultHttpClient[] cachedHttpClients = new DefaultHttpClient[2];
    public volatile long internalRequestNumber = 0;
    /**
     * Slot 1 is the global player and slot 0 the other one, as indexed by
     * MediaPlayerInfo.getInstance.
     */
    public MediaPlayerInfo[] mediaPlayerInfos = new MediaPlayerInfo[2];
    public BillingHelper billingHelper = null;
    public boolean isTourStarted = false;
    public boolean isPhoneStateMonitored = false;
    public boolean isOnPhoneCall = false;
    public HashMap<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public boolean isToursLoaded = false;
    public Tour currentTour = null;
    public List<Place> currentTourPlaces = null;
    public Place currentPlace = null;
    public String currentLowerSku = null;
}
