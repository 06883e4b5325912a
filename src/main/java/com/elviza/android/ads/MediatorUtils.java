package com.elviza.android.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Static helpers for reading partner data off mediators and for ordering and choosing among them;
 * the getters tolerate a null mediator or a null partner.
 */
class MediatorUtils {

    private static final String TAG = "MediatorUtils";

    private MediatorUtils() {
    }

    public static LVDOConstants.LVDOAdStatus getAdStatus(Mediator mediator) {
        return mediator == null ? null : mediator.getStatus();
    }

    public static String getPartnerName(Mediator mediator) {
        return mediator == null || mediator.mPartner == null ? null : mediator.mPartner.getPartnerName();
    }

    public static int getPartnerPriority(Mediator mediator) {
        // -1 signals a missing mediator or partner; sortByPriority itself does not use these
        // guards.
        return mediator == null || mediator.mPartner == null ? -1 : mediator.mPartner.getPriority();
    }

    public static String getPartnerType(Mediator mediator) {
        return mediator == null || mediator.mPartner == null ? null : mediator.mPartner.getType();
    }

    public static float getPartnerRank(Mediator mediator) {
        // A missing partner ranks as 0 yield.
        return mediator == null || mediator.mPartner == null ? 0f : mediator.mPartner.getYield();
    }

    /**
     * Sorts the mediators and returns the first one that has no ad yet.
     *
     * @param mediators list of mediators
     * @return the first pending mediator
     */
    public static Mediator findFirstPending(List<Mediator> mediators) {
        // Null or empty input yields null rather than an exception.
        if (mediators == null || mediators.isEmpty()) {
            return null;
        }

        // sort by priority
        sortByPriority(mediators);

        for (int i = 0; i < mediators.size(); i++) {
            Mediator mediator = mediators.get(i);
            // The first mediator in sorted order without an ad is returned, even if later ones
            // also lack one.
            if (!mediator.isHasAd()) {
                return mediator;
            }
        }
        // Reached when every mediator already has an ad.
        return null;
    }

    /**
     * Sorts the mediators, picks one of the best mediators that have an ad and marks it as won.
     *
     * @param mediators list of mediators
     * @return the winning mediator
     */
    public static Mediator selectWinner(List<Mediator> mediators) {
        if (mediators == null || mediators.isEmpty()) {
            return null;
        }

        // sort by priority
        sortByPriority(mediators);

        Mediator winner = pickFuzzyBest(mediators);
        if (winner != null) {
            // Only the chosen mediator is marked WON; the others keep their status.
            winner.setStatus(LVDOConstants.LVDOAdStatus.WON);
            return winner;
        }
        return null;
    }

    /**
     * Randomly picks one of the leading mediators that have an ad and share the same yield and priority.
     *
     * @param mediators sorted mediators with loaded flags
     * @return a fuzzy best mediator randomly
     */
    private static Mediator pickFuzzyBest(List<Mediator> mediators) {
        // if only one mediator in the list
        if (mediators.size() == 1) {
            // A single mediator wins only if it has an ad.
            if (mediators.get(0).isHasAd()) {
                return mediators.get(0);
            } else {
                return null;
            }
        }

        // find mediators with same yield and priority
        List<Mediator> fuzzyBest = new ArrayList<>(mediators.size());
        // -100 marks that no leader has been taken yet; a real partner with yield -100 and
        // priority -100 would be treated as unset.
        float yield = -100.0f;
        int priority = -100;
        Mediator current;
        for (int i = 0; i < mediators.size(); i++) {
            current = mediators.get(i);
            // Mediators without an ad are skipped and do not end the group.
            if (current.isHasAd()) {
                if (yield == -100.0f && priority == -100) {
                    yield = getPartnerRank(current);
                    priority = getPartnerPriority(current);
                    fuzzyBest.add(current);
                } else if (yield == getPartnerRank(current) && priority == getPartnerPriority(current)) {
                    fuzzyBest.add(current);
                } else {
                    // The list is sorted, so the first loaded mediator with a different priority
                    // or yield ends the tied group.
                    break;
                }
            }
        }

        // if there multiple mediators
        if (fuzzyBest.size() > 1) {
            // Picks uniformly among the ties, e.g. three tied mediators each win about a third of
            // the time.
            int fuzzyBestIndex = new Random().nextInt(fuzzyBest.size());
            ChocolateLogger.d(TAG, "fuzzyBest index: " + fuzzyBestIndex + " of " + fuzzyBest.size() + " in group. total mediators: " + mediators.size());
            return fuzzyBest.get(fuzzyBestIndex);
        } else if (fuzzyBest.size() == 1) {
            return fuzzyBest.get(0);
        } else {
            return null;
        }
    }

    /**
     * Print the list of mediators
     */
    public static void printMediators(List<Mediator> mediators) {
        if (mediators == null || mediators.isEmpty()) {
            return;
        }

        ChocolateLogger.d(TAG, "Pri : ========== : Yld");

        for (int i = 0; i < mediators.size(); i++) {
            ChocolateLogger.d(TAG, "Print: " + mediators.get(i).toString());
        }

        ChocolateLogger.d(TAG, "Pri : ========== : Yld");
    }

    /**
     * Sort mediators by priority and if tied, by yield rank
     */
    public static void sortByPriority(List<Mediator> mediators) {
        // Every mediator must have a non-null mPartner here, or compare throws.
        Collections.sort(mediators, new Comparator<Mediator>() {
            @Override
            public int compare(Mediator first, Mediator second) {
                // Lower priority values sort first; subtraction can overflow for priorities far
                // apart in sign.
                int priorityDiff = first.mPartner.getPriority() - second.mPartner.getPriority();

                // if priority are the same, sort by yield rank
                if (priorityDiff == 0) {
                    // Arguments are swapped so that higher yield sorts first among equal
                    // priorities.
                    priorityDiff = Float.compare(second.mPartner.getYield(), first.mPartner.getYield());
                }

                return priorityDiff;
            }
        });
    }
}
