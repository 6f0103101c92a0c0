package com.lanrizo.theorytest.auxiliary;

/**
 * A secure download link of one video pack, as kept in the link file (Gson JSON): the URL, the
 * time in Unix milliseconds by which it is to be refreshed, and the pack (videosType) it serves.
 */
public class ReferralLink {
    private final String url;
    private final long refreshTime;
    private final int bonusAccesses;

    public ReferralLink(String url, long refreshTime, int bonusAccesses) {
        this.url = url;
        this.refreshTime = refreshTime;
        this.bonusAccesses = bonusAccesses;
    }

    public String getUrl() {
        return url;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public int getBonusAccesses() {
        return bonusAccesses;
    }
}
