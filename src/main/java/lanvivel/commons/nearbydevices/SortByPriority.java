package lanvivel.commons.nearbydevices;

import java.util.Comparator;

import lanvivel.commons.panichandlernew.PanicMasterData;

/**
 * Orders nearby-device sightings by priority, highest first. Priorities are numeric strings.
 */
public class SortByPriority implements Comparator<PanicMasterData.NearByDeviceDetailsBean> {
    @Override
    public int compare(PanicMasterData.NearByDeviceDetailsBean a, PanicMasterData.NearByDeviceDetailsBean b) {
        return Integer.compare(Integer.parseInt(b.getDetails().getPriority()),
                Integer.parseInt(a.getDetails().getPriority()));
    }
}
