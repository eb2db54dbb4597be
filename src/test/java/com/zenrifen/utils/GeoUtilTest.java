/*
 * Tests GeoUtil.getCarKRoadByDistance on lists of 100 m segments whose first segment carries the
 * real stake name. The expected names count metres from the first segment's start, forward when
 * starts rise and backward when they fall, and print the metres as three digits.
 */
package com.zenrifen.utils;

import com.zenrifen.modal.entity.CarKRoad;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class GeoUtilTest {

    /**
     * Ids start at 1, only the first segment gets the given name (the rest are K1, K2 and so on),
     * and each segment ends 100 m after its start.
     */
    private static List<CarKRoad> segments(String firstKName, int... starts) {
        List<CarKRoad> list = new ArrayList<>();
        for (int i = 0; i < starts.length; i++) {
            CarKRoad carKRoad = new CarKRoad();
            carKRoad.setId(i + 1);
            carKRoad.setKName(i == 0 ? firstKName : "K" + i);
            carKRoad.setDistance(starts[i]);
            carKRoad.setDistanceEnd(starts[i] + 100);
            list.add(carKRoad);
        }
        return list;
    }

    @Test
    void realKNamesCountForwardOrBackwardFromTheFirstSegment() {
        List<CarKRoad> forward = segments("K318+470", 9900, 10000, 10100);
        // 10000 is 100 m past the first start, 9900, so 470 + 100 gives K318+570.
        assertThat(GeoUtil.getCarKRoadByDistance(10000, forward).getRealKName()).isEqualTo("K318+570");
        assertThat(GeoUtil.getCarKRoadByDistance(10030, forward).getDistance()).isEqualTo(10000);
        // 9430 lies 470 m before the first start, which brings the stake back to K318 with no
        // metre part.
        assertThat(GeoUtil.getCarKRoadByDistance(9430, forward).getRealKName()).isEqualTo("K318");

        List<CarKRoad> backward = segments("K318+470", 9900, 9800, 9700);
        // Here the starts fall, so 9800, which is 100 m below 9900, still adds 100 m to the stake:
        // K318+570.
        assertThat(GeoUtil.getCarKRoadByDistance(9800, backward).getRealKName()).isEqualTo("K318+570");

        assertThat(GeoUtil.getCarKRoadByDistance(470, segments("K0", 0, 100)).getRealKName()).isEqualTo("K0+470");
    }

    @Test
    void aSingleSegmentIsNamedAndMetresAreThreeDigits() {
        // 50 m into the only segment gives +050, padded to three digits.
        assertThat(GeoUtil.getCarKRoadByDistance(10050, segments("K318", 10000)).getRealKName()).isEqualTo("K318+050");
        assertThat(GeoUtil.getCarKRoadByDistance(9950, segments("K318", 9900, 10000)).getRealKName()).isEqualTo("K318+050");
    }
}
