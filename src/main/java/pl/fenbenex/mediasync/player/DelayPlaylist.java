/*
 * Copies a message layer's file id and scheduling fields (dates, times, repeat interval, days,
 * once-play flag) into a new layer, then hands out that file id only while validateDate() accepts
 * it, otherwise -1.
 */
package pl.fenbenex.mediasync.player;

import pl.fenbenex.mediasync.models.MessageLayer;

public class DelayPlaylist extends MessageLayer {
    public DelayPlaylist(MessageLayer messageLayer){
        super();
        fileId = messageLayer.fileId;
        startDate = messageLayer.startDate;
        endDate = messageLayer.endDate;
        startTime = messageLayer.startTime;
        endTime = messageLayer.endTime;
        howOftenMinutes = messageLayer.howOftenMinutes;
        startStopDays = messageLayer.startStopDays;
        oncePlay = messageLayer.oncePlay;
    }

    public int nextTrack(){
        if(this.validateDate()){
            return this.fileId;
        }
        return -1;
    }
}
