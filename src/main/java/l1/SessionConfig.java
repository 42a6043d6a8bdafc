/*
 * Holds the channel configurations of one server list and reports how many there are. getChannels
 * returns the stored list itself, so callers see and share any change to it.
 */
package l1;

import java.util.List;

import app.config.ChannelConfig;

/**
 * The channels of one server list of the configuration, in the order the list gives them.
 */
public class SessionConfig {

    private final List<ChannelConfig> channels;

    public SessionConfig(List<ChannelConfig> channels) {
        this.channels = channels;
    }

    public int getChannelCount() {
        return channels.size();
    }

    public List<ChannelConfig> getChannels() {
        return channels;
    }
}
