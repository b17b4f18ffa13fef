/*
 * Holds three channel lists, free, paid and favorite, each stored as the very list object a caller
 * passes in, and reports their sizes. Counting and clearing go through two private helpers that
 * treat a null list as empty, so a setter given null does not break the counts or clear, though
 * the matching getter then returns null.
 */
package com.calvetra.content;

import com.calvetra.api.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which contain channels.
 * Channels divided to three groups
 * - free
 * - paid
 * - favorites
 */
@Deprecated
public class ChannelsWrapper {

    /**
     * Each list starts empty; a setter replaces the reference without copying, so the caller and
     * this object share one list.
     */
    private ArrayList<Channel> mFreeChannels = new ArrayList<>();
    private ArrayList<Channel> mPaidChannels = new ArrayList<>();
    private ArrayList<Channel> mFavoriteChannels = new ArrayList<>();

    public ChannelsWrapper() {
    }

    public void setFreeChannels(ArrayList<Channel> channels) {
        mFreeChannels = channels;
    }

    public void setPaidChannels(ArrayList<Channel> channels) {
        mPaidChannels = channels;
    }

    public void setFavoriteChannels(ArrayList<Channel> channels) {
        mFavoriteChannels = channels;
    }

    public ArrayList<Channel> getFreeChannels() {
        return mFreeChannels;
    }

    public ArrayList<Channel> getPaidChannels() {
        return mPaidChannels;
    }

    public ArrayList<Channel> getFavoriteChannels() {
        return mFavoriteChannels;
    }

    public int getFreeChannelsCount() {
        return getChannelsCount(mFreeChannels);
    }

    public int getPaidChannelsCount() {
        return getChannelsCount(mPaidChannels);
    }

    public int getFavoriteChannelsCount() {
        return getChannelsCount(mFavoriteChannels);
    }

    /**
     * A channel held in two lists counts once per list: 3 free, 2 paid and 1 favorite give 6.
     */
    public int getCount() {
        return getFreeChannelsCount() +
                getPaidChannelsCount() +
                getFavoriteChannelsCount();
    }

    public boolean haveFreeChannels() {
        return getFreeChannelsCount() > 0;
    }

    public boolean havePaidChannels() {
        return getPaidChannelsCount() > 0;
    }

    public boolean haveFavoriteChannels() {
        return getFavoriteChannelsCount() > 0;
    }

    /**
     * Remove all channels from channels lists.
     */
    public void clear() {
        // Empties the lists in place, so a list handed in through a setter is emptied for its
        // caller too.
        clear(mFreeChannels);
        clear(mPaidChannels);
        clear(mFavoriteChannels);
    }

    private void clear(List<Channel> list) {
        if (list != null) {
            list.clear();
        }
    }

    private int getChannelsCount(List<Channel> list) {
        return list != null ? list.size() : 0;
    }

}
