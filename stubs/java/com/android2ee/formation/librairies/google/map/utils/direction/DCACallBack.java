// Stand-in for the directions helper library's DCACallBack (that library is served nowhere):
// receives the parsed directions, or null when the request or the parsing failed.
package com.android2ee.formation.librairies.google.map.utils.direction;

import com.android2ee.formation.librairies.google.map.utils.direction.model.GDirection;

import java.util.List;

public interface DCACallBack {
    void onDirectionLoaded(List<GDirection> directions);
}
