package net.mivorio.dev278432.app406510;

final class TrackInfoResultListener implements ResultListener {
    final Radio210761 owner;
    final AudioItem item;

    TrackInfoResultListener(Radio210761 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Radio210761.access$3100(owner, item, streamInfo);
    }

    /**
     * Only exit codes -3 and -1 store the message as the owner's streamError. Other codes are
     * ignored.
     */
    @Override
    public final void onStatus(String temp, int _exitCode) {
        if (_exitCode == -3 || _exitCode == -1) {
            owner.streamError = temp;
        }
    }
}
