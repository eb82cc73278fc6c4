package net.qualelia.androidfree.listeners;

public interface MediaListener {
    void onMediaChanged(int mediaId, int totalEntries, int connectedServers);
}
