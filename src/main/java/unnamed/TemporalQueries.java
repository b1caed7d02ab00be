/*
 * Defines shared ThreeTen TemporalQuery singletons that pull a chronology, date, time, offset,
 * precision or zone out of a TemporalAccessor. The date, time and offset queries each read a
 * single ChronoField and return null when the accessor does not support it. The chronology,
 * precision and zone-id queries pass themselves to accessor.query and rely on the accessor
 * recognizing the instance, and ZONE chains ZONE_ID and OFFSET. The accessor methods return the
 * same instances on every call.
 */
package unnamed;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.chrono.Chronology;
import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.TemporalAccessor;
import org.threeten.bp.temporal.TemporalQuery;
import org.threeten.bp.temporal.TemporalUnit;

public abstract class TemporalQueries {
   public static final TemporalQuery CHRONOLOGY = new TemporalQuery() {
      public Chronology queryFrom(TemporalAccessor accessor) {
         // Answers only if the accessor's query method recognizes this exact instance; ZONE_ID and
         // PRECISION work the same way.
         return (Chronology)accessor.query(this);
      }
   };
   public static final TemporalQuery LOCAL_DATE = new TemporalQuery() {
      public LocalDate queryFrom(TemporalAccessor accessor) {
         LocalDate date;
         if (accessor.isSupported(ChronoField.EPOCH_DAY)) {
            // Epoch day 0 gives 1970-01-01 and 365 gives 1971-01-01.
            date = LocalDate.ofEpochDay(accessor.getLong(ChronoField.EPOCH_DAY));
         } else {
            date = null;
         }

         return date;
      }
   };
   public static final TemporalQuery LOCAL_TIME = new TemporalQuery() {
      public LocalTime queryFrom(TemporalAccessor accessor) {
         LocalTime time;
         if (accessor.isSupported(ChronoField.NANO_OF_DAY)) {
            // For example 3,600,000,000,000 nanoseconds gives 01:00.
            time = LocalTime.ofNanoOfDay(accessor.getLong(ChronoField.NANO_OF_DAY));
         } else {
            time = null;
         }

         return time;
      }
   };
   public static final TemporalQuery OFFSET = new TemporalQuery() {
      public ZoneOffset queryFrom(TemporalAccessor accessor) {
         ZoneOffset offset;
         if (accessor.isSupported(ChronoField.OFFSET_SECONDS)) {
            // For example 3600 seconds yields offset +01:00.
            offset = ZoneOffset.ofTotalSeconds(accessor.get(ChronoField.OFFSET_SECONDS));
         } else {
            offset = null;
         }

         return offset;
      }
   };
   public static final TemporalQuery PRECISION = new TemporalQuery() {
      public TemporalUnit queryFrom(TemporalAccessor accessor) {
         return (TemporalUnit)accessor.query(this);
      }
   };
   // Uses the zone id if present, otherwise falls back to the offset.
   public static final TemporalQuery ZONE = new TemporalQuery() {
      public ZoneId queryFrom(TemporalAccessor accessor) {
         ZoneId zoneId = (ZoneId)accessor.query(TemporalQueries.zoneId());
         ZoneId zone = zoneId;
         if (zoneId == null) {
            // A ZoneOffset is itself a ZoneId, so the fallback fits the same return type; the
            // result is null when neither is present.
            zone = (ZoneId)accessor.query(TemporalQueries.offset());
         }

         return zone;
      }
   };
   public static final TemporalQuery ZONE_ID = new TemporalQuery() {
      public ZoneId queryFrom(TemporalAccessor accessor) {
         return (ZoneId)accessor.query(this);
      }
   };

   public static final TemporalQuery chronology() {
      return CHRONOLOGY;
   }

   public static final TemporalQuery localDate() {
      return LOCAL_DATE;
   }

   public static final TemporalQuery localTime() {
      return LOCAL_TIME;
   }

   public static final TemporalQuery offset() {
      return OFFSET;
   }

   public static final TemporalQuery precision() {
      return PRECISION;
   }

   public static final TemporalQuery zone() {
      return ZONE;
   }

   public static final TemporalQuery zoneId() {
      return ZONE_ID;
   }
}
