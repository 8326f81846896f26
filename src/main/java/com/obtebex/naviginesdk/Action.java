package com.obtebex.naviginesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A notification action from actions.xml, shown when one of its beacons is detected.
 */
class Action
{
  int id = 0;
  int frequency = 0;                       ///< Minimum time between two notifications, in seconds
  int priority = 0;
  boolean active = false;
  String image = "";
  String title = "";
  String content = "";
  List<Beacon> beacons = new ArrayList<Beacon>();
}
