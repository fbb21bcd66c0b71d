/*
 * Holds an attachment's local file path and remote URL on top of the inherited NoteResult status
 * fields.
 */
package com.mx.garralia.note.sync;

public class AttachmentResult extends NoteResult {

    private String localFile ;
    private String remoteUrl;

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }
}
