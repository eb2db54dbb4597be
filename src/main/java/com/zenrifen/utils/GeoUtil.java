/*
 * Finds the K road segment that holds a distance by binary search, then labels it with a stake
 * name such as K318+570, measured from the lowest-id segment's K name. The caller's list is sorted
 * in place twice and ends in id order. The chosen entry is modified and returned.
 */
package com.zenrifen.utils;

import com.zenrifen.modal.entity.CarKRoad;

import java.util.Comparator;
import java.util.List;

public class GeoUtil {

    /**
     * 计算给定距离属于哪个K
     *
     * @param distance
     * @param carKRoadList
     * @return
     */
    public static CarKRoad getCarKRoadByDistance(int distance, List<CarKRoad> carKRoadList) {
        // Expects a non-empty list whose distanceEnd values rise in the same order as distance.
        CarKRoad carKRoad = null;
        int left = 0;
        int right = carKRoadList.size() - 1;
        int result = -1;
        carKRoadList.sort(Comparator.comparing(CarKRoad::getDistance));
        // Distances before the first segment's end or at or past the last one's end are clamped to
        // that segment.
        if (distance < carKRoadList.get(left).getDistanceEnd()) {
            carKRoad = carKRoadList.get(left);
        }
        if (distance >= carKRoadList.get(right).getDistanceEnd()) {
            carKRoad = carKRoadList.get(right);
        }

        // Finds the lowest index whose distanceEnd exceeds distance, e.g. ends 100, 200, 300 with
        // distance 150 give index 1. If none does, result stays -1, but the last segment is
        // already chosen.
        while (left <= right) {
            int mid = left + (right - left) / 2;

            if (carKRoadList.get(mid).getDistanceEnd() <= distance) {
                left = mid + 1;
            } else {
                if (mid == 0 || carKRoadList.get(mid - 1).getDistanceEnd() <= distance) {
                    result = mid;
                    break;
                }
                right = mid - 1;
            }
        }
        if (carKRoad == null) {
            carKRoad = carKRoadList.get(result);
        }

        //计算真实K标
        int totalDistance;
        // The lowest-id entry becomes the reference whose K name anchors the numbering.
        carKRoadList.sort(Comparator.comparing(CarKRoad::getId));
        //从第一个K开始
        int startDistance = carKRoadList.get(0).getDistance();
        String startK = carKRoadList.get(0).getKName();
        int KMValue, MValue;
        // K318+470 parses to 318470 and a bare K318 to 318000; subtracting the reference distance
        // gives the offset.
        if (startK.contains("+")) {
            KMValue = Integer.parseInt(startK.split("\\+")[0].replace("K", "")) * 1000;
            MValue = Integer.parseInt(startK.split("\\+")[1]);
            totalDistance = KMValue + MValue - startDistance;
        } else {
            KMValue = Integer.parseInt(startK.replace("K", "")) * 1000;
            totalDistance = KMValue - startDistance;
        }
        //第一个K的距离大于第二个K时，反向累加与第一个K的差距
        int newValue;
        // When distance falls as id rises, stakes run the other way: the value equals stake +
        // firstDistance - distance, so 318470 + 9900 - 9800 gives 318570.
        if (carKRoadList.size() > 1 && carKRoadList.get(0).getDistance() > carKRoadList.get(1).getDistance()) {
            int chaju = carKRoadList.get(0).getDistance() - distance;
            newValue = distance + totalDistance + chaju * 2;
        } else {
            newValue = distance + totalDistance;
        }

        // 318000 gives K318, 470 gives K0+470, 318570 gives K318+570, 318050 gives K318+050.
        if (newValue % 1000 == 0) {
            String realKName = "K" + newValue / 1000;
            carKRoad.setRealKName(realKName);
            return carKRoad;
        } else if (newValue < 1000) {
            String realKName = String.format("K0+%03d", newValue);
            carKRoad.setRealKName(realKName);
            return carKRoad;
        } else {
            String realKName = String.format("K%d+%03d", newValue / 1000, newValue % 1000);
            carKRoad.setRealKName(realKName);
            return carKRoad;
        }
    }

    /**
     * Works the reverse-direction case on fixed numbers: 318470 - 9900 + 9800 + 200 gives 318570,
     * printed as K318+570.
     */
    public static void main(String[] args) {
        int startDistance = 9900;
        String startK = "K318+470";
        int testDistance = 9800;
        int KMValue, MValue;
        int totalDistance = 0;
        if (startK.contains("+")) {
            KMValue = Integer.parseInt(startK.split("\\+")[0].replace("K", "")) * 1000;
            MValue = Integer.parseInt(startK.split("\\+")[1]);
            totalDistance = KMValue + MValue - startDistance;
        } else {
            KMValue = Integer.parseInt(startK.replace("K", ""));
            totalDistance = KMValue - startDistance;
        }
        int chaju = startDistance - testDistance;
        int newValue = testDistance + totalDistance + chaju * 2;
        String newKName = "";
        if (newValue % 1000 == 0) {
            newKName = "K" + newValue / 1000;
            return;
        } else if (newValue < 1000) {
            newKName = "K0+" + newValue;
        }
        newKName = "K" + newValue / 1000 + "+" + newValue % 1000;
        System.out.println(newKName);
    }
}
