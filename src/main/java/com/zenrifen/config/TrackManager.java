/*
 * Buffers recently collected vehicle tracks in memory. `addTrack` appends each batch and records
 * that batch's reference time. Every 5 seconds a scheduled job drops tracks whose own time is more
 * than 45 seconds before that reference time. `getRecentTracks` returns a snapshot copy. Expiry
 * follows the latest batch time, not the clock, so tracks stop expiring while no batches arrive.
 */
package com.zenrifen.config;

import com.zenrifen.modal.entity.CarTrack;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 管理最近45秒内采集到的车辆信息
 */
@Component
public class TrackManager {

    // 存储车辆信息的线程安全列表
    private final List<CarTrack> carTrackList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Reference time of the most recent batch, overwritten on each `addTrack` call.
     */
    private LocalDateTime now;

    // 添加车辆信息
    public void addTrack(List<CarTrack> carTrackList, LocalDateTime now) {
        this.now = now;
        this.carTrackList.addAll(carTrackList);
    }

    // 每5秒检查一次，移除比最近一次添加时间早45秒以上的车辆信息
    @Scheduled(fixedRate = 5000)
    public void removeExpiredTracks() {
        // A synchronized list's iterator is not locked by the wrapper, so the list's own monitor
        // is held for the whole loop.
        synchronized (carTrackList) {
            // Before the first `addTrack`, `now` is null and nothing is removed.
            if (now != null) {
                Iterator<CarTrack> iterator = carTrackList.iterator();
                while (iterator.hasNext()) {
                    CarTrack carTrack = iterator.next();
                    // 判断是否是45秒前的信息
                    if (carTrack.getCurrentTime().isBefore(now.minusSeconds(45))) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    // 获取当前保留的车辆信息
    public List<CarTrack> getRecentTracks() {
        synchronized (carTrackList) {
            return new ArrayList<>(carTrackList); // 返回副本，避免并发问题
        }
    }
}
