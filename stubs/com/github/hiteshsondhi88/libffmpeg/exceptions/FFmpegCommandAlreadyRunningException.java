// Stand-in for FFmpegAndroid (com.github.hiteshsondhi88.libffmpeg): the library is served, but its
// ffmpeg executables are Android builds that cannot run on this host, so this one hands each
// command to the machine's own ffmpeg.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
