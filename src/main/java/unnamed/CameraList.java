/*
 * Holds GeoInfo targets and picks the one a moving device is about to reach. findTarget first
 * refreshes the heading sector through computeSlopes, which leaves its rays, quadrants and
 * sectorCase in fields. It then tests each target against that sector with crossesSector and keeps
 * the nearest enabled target that lies in the sector or within reach at the current speed. The
 * chosen target gets a great-circle distance and a sector number, based on its direction type and
 * the course. Other distances use a flat approximation that treats degrees of latitude and
 * longitude alike.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import speedalert.SpeedAlert;

public final class CameraList extends Vector {
     /**
      * Heading-sector state written by computeSlopes and read by crossesSector; it keeps its last
      * values between findTarget calls.
      */
     private double lowAngle;
     private double highAngle;
     private double slopeA;
     private double slopeB;
     private int sectorCase;
     private int quadrantA;
     private int quadrantB;
     private SpeedAlert alert;
     /**
      * Outer bounds in degrees, with lat along X and lon along Y; the inner fields below are
      * derived from them.
      */
     public double minX;
     public double minY;
     public double maxX;
     public double maxY;
     public double innerMinX;
     public double innerMinY;
     public double innerMaxX;
     public double innerMaxY;
     /**
      * Set by findTarget while it checks the chosen target's direction type against the course.
      */
     private double bearing;
     private double targetAngle;
     private String direction;

     public CameraList(SpeedAlert alert) {
          this.alert = alert;
     }

     /**
      * The bounds are shrunk by areaInset on every side, and the inner edges count as inside.
      * lat is compared against X and lon against Y.
      */
     public final boolean contains(double lat, double lon) {
          boolean inside = false;
          // The inner box is rebuilt from the current outer bounds on each call, so changes to the
          // min and max fields take effect at once.
          this.innerMinX = this.minX + SpeedAlert.areaInset;
          this.innerMaxX = this.maxX - SpeedAlert.areaInset;
          this.innerMinY = this.minY + SpeedAlert.areaInset;
          this.innerMaxY = this.maxY - SpeedAlert.areaInset;
          if(lat >= this.innerMinX && lat <= this.innerMaxX && lon >= this.innerMinY && lon <= this.innerMaxY) {
               inside = true;
          }

          return inside;
     }

     /**
      * Builds the two boundary rays at angle plus and minus sectorHalfAngle. The cosine comes from a
      * square root, so its sign is restored by hand for angles between 90 and 270. Quadrants are
      * numbered 1 to 4 counter-clockwise from 0 degrees. sectorCase records how the rays are
      * ordered; 3 means both rays share quadrant and slope.
      */
     private void computeSlopes(double angle) {
          // Both boundary angles go through clampAngle, which wraps them into 0..360 and moves
          // them off 90 and 270 by angleMargin.
          this.lowAngle = this.clampAngle(angle - SpeedAlert.sectorHalfAngle);
          this.highAngle = this.clampAngle(angle + SpeedAlert.sectorHalfAngle);
          double highSin = Math.sin(Math.toRadians(this.highAngle));
          double highCos = Math.sqrt(1.0D - highSin * highSin);
          double lowSin = Math.sin(Math.toRadians(this.lowAngle));
          double lowCos = Math.sqrt(1.0D - lowSin * lowSin);
          if(this.highAngle > 90.0D && this.highAngle < 270.0D) {
               highCos *= -1.0D;
          }

          if(this.lowAngle > 90.0D && this.lowAngle < 270.0D) {
               lowCos *= -1.0D;
          }

          // Example: highAngle 135 gives sin 0.707 and, after the sign fix, cos -0.707, so slope
          // -1; a negative slope with a negative cosine is quadrant 2.
          this.slopeA = highSin / highCos;
          if(this.slopeA == 0.0D) {
               if(highCos < 0.0D) {
                    this.quadrantA = 2;
               } else {
                    this.quadrantA = 1;
               }
          } else if(this.slopeA < 0.0D) {
               if(highCos < 0.0D) {
                    this.quadrantA = 2;
               } else {
                    this.quadrantA = 4;
               }
          } else if(highCos < 0.0D) {
               this.quadrantA = 3;
          } else {
               this.quadrantA = 1;
          }

          this.slopeB = lowSin / lowCos;
          if(this.slopeB == 0.0D) {
               if(lowCos < 0.0D) {
                    this.quadrantB = 2;
               } else {
                    this.quadrantB = 1;
               }
          } else if(this.slopeB < 0.0D) {
               if(lowCos < 0.0D) {
                    this.quadrantB = 2;
               } else {
                    this.quadrantB = 4;
               }
          } else if(lowCos < 0.0D) {
               this.quadrantB = 3;
          } else {
               this.quadrantB = 1;
          }

          // In a shared quadrant the slopes decide the order; otherwise the higher quadrant number
          // decides it.
          if(this.quadrantA == this.quadrantB) {
               if(this.slopeA > this.slopeB) {
                    this.sectorCase = 1;
               } else if(this.slopeA == this.slopeB) {
                    this.sectorCase = 3;
               } else {
                    this.sectorCase = 2;
               }
          } else if(this.quadrantA > this.quadrantB) {
               this.sectorCase = 1;
          } else {
               this.sectorCase = 2;
          }

     }

  // keeps the normalized angle away from 90 and 270 degrees
  private double clampAngle(double angle) {
       double unwrappedAngle = normalizeAngle(angle);

       // Keeps the cosine away from zero so slopes stay finite. With an angleMargin of 2, 89
       // becomes 88, 91 becomes 92, and exactly 90 goes to 88.
       if (unwrappedAngle > 90.0 - SpeedAlert.angleMargin && unwrappedAngle <= 90.0) {
            unwrappedAngle = 90.0 - SpeedAlert.angleMargin;
        } else if (unwrappedAngle > 90.0 && unwrappedAngle < 90.0 + SpeedAlert.angleMargin) {
            unwrappedAngle = 90.0 + SpeedAlert.angleMargin;
        } else if (unwrappedAngle > 270.0 - SpeedAlert.angleMargin && unwrappedAngle <= 270.0) {
            unwrappedAngle = 270.0 - SpeedAlert.angleMargin;
        } else if (unwrappedAngle > 270.0 && unwrappedAngle < 270.0 + SpeedAlert.angleMargin) {
            unwrappedAngle = 270.0 + SpeedAlert.angleMargin;
        }

        return unwrappedAngle;
    }

    /**
     * Wraps only once, so -30 becomes 330 and 400 becomes 40, while exactly 360 stays 360; input
     * beyond one extra turn stays out of range.
     */
    private static double normalizeAngle(double angle) {
        double unwrappedAngle = angle;
        if (unwrappedAngle < 0.0) {
            unwrappedAngle = 360.0 + unwrappedAngle;
        }

        if (unwrappedAngle > 360.0) {
            unwrappedAngle -= 360.0;
        }

        return unwrappedAngle;
    }

     /**
      * Direction from the first point to the second, expressed in compass degrees by chaining
      * rawAngle and toCompass.
      */
     private double compassBearing(double lat1, double lon1, double lat2, double lon2) {
          return toCompass(rawAngle(lat1, lon1, lat2, lon2));
     }
  
 /**
  * Direction of the vector from point 1 to point 2, in degrees counter-clockwise from the
  * longitude axis, taken from the arcsine of dLat over the vector's length. The arcsine alone
  * covers only -90..90, so the sign of dLon picks the half. Example: dLon -1 and dLat 1 give 45,
  * then 180 - 45 = 135; dLon 1 and dLat -1 give -45 + 360 = 315.
  */
 private static double rawAngle(double lat1, double lon1, double lat2, double lon2) {
     double dLon = lon2 - lon1;
     double dLat = lat2 - lat1;
     double angle = Math.toDegrees(ArcMath.arcsin(dLat / Math.sqrt(dLon * dLon + dLat * dLat)));
     if(angle < 0) {
        if(dLon < 0)
           angle = 180 - angle;
        else
           angle += 360;
     } else if(dLon < 0)
        angle = 180 - angle;
     return angle;
    }

  /**
   * Turns a counter-clockwise angle from the longitude axis into a clockwise angle from the
   * latitude axis, a compass heading: 0 becomes 90, 135 becomes 315 and 200 becomes 250.
   */
  private static double toCompass(double angle) {
       if(angle >= 0.0 && angle < 90.0)
           return 90 - angle;
       if(angle >= 90.0 && angle < 180.0)
           return 360 - (angle - 90.0);
       if(angle >= 180.0 && angle < 270.0)
           return 270 - (angle - 180.0);
       else
           return 180 - (angle - 270.0);
   }

     /**
      * Tests whether the offset from A to B lies between the two rays left by computeSlopes. The
      * offset is put into the same quadrant numbering and slope form, with the longitude delta as
      * the cosine side and the latitude delta as the sine side. The result is true only when both
      * Alower and Bhigher end up set.
      */
     private boolean crossesSector(double latA, double lonA, double latB, double lonB) {
          boolean Alower = false;
          boolean Bhigher = false;
          double dY = lonB - lonA;
          double dX = latB - latA;
          // Shifts dY by minLonDelta so a zero or very small dY does not produce an infinite or
          // huge slope.
          if(dY == 0.0D || Math.abs(dX) < Math.abs(dY) && Math.abs(dY) < SpeedAlert.minLonDelta) {
               dY += SpeedAlert.minLonDelta;
          }

          byte sectorPoint;
          if(dY < 0.0D) {
               if(dX < 0.0D) {
                    sectorPoint = 3;
               } else {
                    sectorPoint = 2;
               }
          } else if(dX < 0.0D) {
               sectorPoint = 4;
          } else {
               sectorPoint = 1;
          }

          double slopePoint = dX / dY;
          // Case 1 needs the point past ray B and before ray A. In case 2, a point in a quadrant
          // outside quadrantA..quadrantB passes. A point in quadrantA passes only below slopeA,
          // and one in quadrantB only above slopeB; one strictly between them fails. Case 3
          // accepts every point.
          switch(this.sectorCase) {
          case 1:
         if(sectorPoint > this.quadrantB) {
             Alower = true;
         } else if(sectorPoint == this.quadrantB && slopePoint > this.slopeB) {
             Alower = true;
         }

         if(sectorPoint < this.quadrantA) {
             Bhigher = true;
         } else if(sectorPoint == this.quadrantA && slopePoint < this.slopeA) {
             Bhigher = true;
         }

         break;
          case 2:
         if(sectorPoint >= this.quadrantA && sectorPoint <= this.quadrantB) {
             if(sectorPoint == this.quadrantA && slopePoint < this.slopeA) {
                 Bhigher = true;
                 Alower = true;
             } else if(sectorPoint == this.quadrantB && slopePoint > this.slopeB) {
                 Bhigher = true;
                 Alower = true;
             }
         } else {
             Alower = true;
             Bhigher = true;
         }
         break;
          case 3:
         Alower = true;
         Bhigher = true;
          }

          return Alower && Bhigher ? true : false;
     }

     private static double squaredDistance(double lat1, double lon1, double lat2, double lon2) {
          double dLat = lat2 - lat1;
          double dLon = lon2 - lon1;
          return dLat * dLat + dLon * dLon;
     }

     /**
      * 111.319... is kilometres per degree on a sphere of radius 6378.137 km, the radius
      * greatCircleMeters uses. For example, 0.001 degrees gives 111.3 m, truncated to 111.
      */
     private static int toMeters(double squared) {
          return (int)(Math.sqrt(squared) * 111.31949079327357D * 1000.0D);
     }

     /**
      * Min edges are inclusive and max edges exclusive.
      */
     private static boolean inBounds(Bounds bounds, double lat, double lon) {
     boolean isInBounds = false;

     if (bounds.minX <= lat && bounds.maxX > lat && bounds.minY <= lon && bounds.maxY > lon) {
        isInBounds = true;
     }

     return isInBounds;
  }

     /**
      * Both ends are inclusive. The range wraps at 360, so 350 lies in -25..45 and 5 in 325..395.
      */
     private static boolean isInRange(double value, double low, double high) {
          return low <= value && high >= value || low <= value - 360.0D && high >= value - 360.0D
                    || low <= value + 360.0D && high >= value + 360.0D ? true : false;
     }
     
  /**
   * Returns the nearest enabled target that lies in the heading sector or within reach, or null. A
   * candidate also requires mathAngle to differ from SpeedAlert.lastSpeed and speed to be
   * at least SpeedAlert.minSpeed.
   */
  public final GeoInfo findTarget(double currentLatitude, double currentLongitude, double mathAngle, int speed, double course, boolean cameramode) {
     GeoInfo candidate = null;
     GeoInfo nearestTarget = null;
     double nearestDistanceSquared = 0.0;
     int candidateCount = 0;
     Enumeration targets = this.elements();

     // The sector rays are rebuilt only outside camera mode and only when mathAngle differs from
     // SpeedAlert.lastSpeed.
     if (!cameramode && mathAngle != SpeedAlert.lastSpeed) {
        this.computeSlopes(mathAngle);
     }

     // setSearchRadius runs before the loop because the box test below reads searchRadius.
     SpeedAlert.setSearchRadius(speed, cameramode);
     if (!cameramode) {
        SpeedAlert.setSectorAngles(speed);
     }

     while (targets.hasMoreElements()) {
        candidate = (GeoInfo) targets.nextElement();
        double targetLatitude = candidate.latitude;
        double targetLongitude = candidate.longitude;

        // Outside camera mode, only targets in a box of plus or minus searchRadius degrees
        // around the position are tested.
        if (candidate.enabled && (cameramode || targetLatitude >= currentLatitude - SpeedAlert.searchRadius && targetLatitude <= currentLatitude + SpeedAlert.searchRadius && targetLongitude >= currentLongitude - SpeedAlert.searchRadius && targetLongitude <= currentLongitude + SpeedAlert.searchRadius) && mathAngle != SpeedAlert.lastSpeed && speed >= SpeedAlert.minSpeed) {
           boolean projectedReached = this.crossesSector(currentLatitude, currentLongitude, targetLatitude, targetLongitude);
           double currentDistance = squaredDistance(currentLatitude, currentLongitude, targetLatitude, targetLongitude);
           // The reach distance is the ground covered in reachSeconds at the speed in km/h. At 72
           // km/h that is 20 m/s, so with a reachSeconds of 10 any target under 200 m counts.
           if (projectedReached || toMeters(currentDistance) < speed / 3.6 * SpeedAlert.reachSeconds) {
              ++candidateCount;
              // The first candidate seeds the minimum, and later ones replace it only when
              // strictly closer, so among equally close targets the earliest in the list wins.
              if (candidateCount == 1) {
                 nearestTarget = candidate;
                 nearestDistanceSquared = currentDistance;
              } else if (currentDistance < nearestDistanceSquared) {
                 nearestTarget = candidate;
                 nearestDistanceSquared = currentDistance;
              }
           }
        }
     }

     if (nearestTarget != null) {
        // The reported distance uses the great-circle formula rather than the flat estimate used
        // for ranking.
        nearestTarget.distance = greatCircleMeters(currentLatitude, currentLongitude, nearestTarget.latitude, nearestTarget.longitude);
        if (!cameramode) {
           if (course != SpeedAlert.lastSpeed && speed > SpeedAlert.minSpeed && nearestTarget.direction != -1) {
              nearestTarget.mathAngle = mathAngle;
              nearestTarget.speed = speed;
              nearestTarget.course = course;
              direction = nearestTarget.directionType;
              targetAngle = nearestTarget.direction;
              // Example: course 30 gives bearing 210, which is then compared with the target's
              // direction.
              bearing = normalizeAngle(course + 180.0);
              // The direction type "0" accepts only bearings within directionTolerance of the target
              // angle. "1" also accepts the opposite direction and sets sector to 9. Any other type
              // takes the sector with no check. A rejected target makes the result null.
              if (direction == null || !direction.equals("0")) {
                 if (direction != null && direction.equals("1")) {
                    if (isInRange(bearing, targetAngle - SpeedAlert.directionTolerance, targetAngle + SpeedAlert.directionTolerance) || isInRange(bearing, normalizeAngle(targetAngle + 180.0) - SpeedAlert.directionTolerance, normalizeAngle(targetAngle + 180.0) + SpeedAlert.directionTolerance)) {
                       nearestTarget.sector = 9;
                    } else {
                       nearestTarget = null;
                    }
                 } else {
                    nearestTarget.sector = sector(bearing, nearestTarget.direction);
                 }
              } else if (isInRange(bearing, targetAngle - SpeedAlert.directionTolerance, targetAngle + SpeedAlert.directionTolerance)) {
                 nearestTarget.sector = sector(bearing, nearestTarget.direction);
              } else {
                 nearestTarget = null;
              }
           } else {
              // Without a usable course, speed or target direction, sector holds the
              // SpeedAlert.lastSpeed value instead of a result from sector.
              nearestTarget.sector = SpeedAlert.lastSpeed;
           }
        } else if (course != SpeedAlert.lastSpeed) {
           // In camera mode the sector comes from the course and the compass bearing to the
           // target, not from the target's own direction.
           nearestTarget.sector = sector(course, compassBearing(currentLatitude, currentLongitude, nearestTarget.latitude, nearestTarget.longitude));
        } else {
           nearestTarget.sector = SpeedAlert.lastSpeed;
        }
     }

     return nearestTarget;
  }

     // maps the angle between heading and target to one of eight 45 degree sectors (1..8)
     private static int sector(double heading, double target) {
          double diff;
          if((diff = target - heading) < 0.0D) {
               diff += 360.0D;
          }

          // Adding 0.5 rounds to the nearest sector, so sector 1 covers diffs within 22.5 of 0.
          // Heading 350 and target 10 give diff 20 and sector 1; diff 100 gives 3; diff 350 gives
          // 9, which wraps to 1.
          int result = (int)(diff / 45.0D + 0.5D) + 1;
          if(result == 9) {
               result = 1;
          }

          return result;
     }

     /**
      * Flat-approximation distance in whole meters, treating a degree of longitude as long as a
      * degree of latitude.
      */
     public static double distance(double latA, double lonA, double latB, double lonB) {
          return toMeters(squaredDistance(latA, lonA, latB, lonB));
     }
     
  private static int greatCircleMeters(double lat1, double lon1, double lat2, double lon2) {
      // Uses the spherical law of cosines, converting degrees to radians with a float-precision pi
      // over 180, and truncates the kilometres to whole meters.
      double km = 6378.137D * ArcMath.arccos(Math.sin((lat1 / 180D) * 3.1415927410125732D) * Math.sin((lat2 / 180D) * 3.1415927410125732D) + Math.cos((lat1 / 180D) * 3.1415927410125732D) * Math.cos((lat2 / 180D) * 3.1415927410125732D) * Math.cos(((lon2 / 180D) * 3.1415927410125732D) - ((lon1 / 180D) * 3.1415927410125732D)));
      return (int)(km * 1000D);
   }

     public static boolean isInside(Bounds bounds, double lat, double lon) {
          boolean found = false;
          double[] point = new double[2];

          // Tests the four corners of a square of half-side hitRadius around the point, in the
          // order (+,-), (+,+), (-,-), (-,+), and stops at the first corner inside bounds.
          for(int xSign = 1, ySign = -1, step = 0; step < 4; ++step) {
               point[0] = lat + SpeedAlert.hitRadius * xSign;
               point[1] = lon + SpeedAlert.hitRadius * ySign;
               if(inBounds(bounds, point[0], point[1])) {
                    found = true;
                    break;
               }

               if(step >= 1) {
                    xSign = -1;
               }

               ySign *= -1;
          }

          return found;
     }
     
}
