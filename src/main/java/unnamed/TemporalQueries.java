package unnamed;

/**
 * Shared query instances. The accessors return the same objects each time, so they can be compared
 * by identity.
 */
public abstract class TemporalQueries {
   public static final DateTimeQuery CHRONOLOGY = new DateTimeQuery() {
      public CalendarSystem evaluate(DateTimeAccessor accessor) {
         // Passes this query to the accessor, which supplies the answer itself. The same applies
         // to PRECISION and ZONE_ID.
         return (CalendarSystem)accessor.query(this);
      }
   };
   public static final DateTimeQuery LOCAL_DATE = new DateTimeQuery() {
      public CalendarDate evaluate(DateTimeAccessor accessor) {
         CalendarDate date;
         // Returns null instead of throwing when the accessor has no EPOCH_DAY field. LOCAL_TIME
         // and OFFSET do the same for their fields.
         if (accessor.isSupported(DateTimeField.EPOCH_DAY)) {
            date = CalendarDate.fromEpochDay(accessor.getLong(DateTimeField.EPOCH_DAY));
         } else {
            date = null;
         }

         return date;
      }
   };
   public static final DateTimeQuery LOCAL_TIME = new DateTimeQuery() {
      public TimeOfDay evaluate(DateTimeAccessor accessor) {
         TimeOfDay time;
         if (accessor.isSupported(DateTimeField.NANO_OF_DAY)) {
            time = TimeOfDay.fromNanoOfDay(accessor.getLong(DateTimeField.NANO_OF_DAY));
         } else {
            time = null;
         }

         return time;
      }
   };
   public static final DateTimeQuery OFFSET = new DateTimeQuery() {
      public Offset evaluate(DateTimeAccessor accessor) {
         Offset offset;
         if (accessor.isSupported(DateTimeField.OFFSET_SECONDS)) {
            // The offset is read with get, as an int number of seconds, not with getLong.
            offset = Offset.ofSeconds(accessor.get(DateTimeField.OFFSET_SECONDS));
         } else {
            offset = null;
         }

         return offset;
      }
   };
   public static final DateTimeQuery PRECISION = new DateTimeQuery() {
      public PrecisionUnit evaluate(DateTimeAccessor accessor) {
         return (PrecisionUnit)accessor.query(this);
      }
   };
   // Uses the zone id if present, otherwise falls back to the offset.
   public static final DateTimeQuery ZONE = new DateTimeQuery() {
      public Zone evaluate(DateTimeAccessor accessor) {
         // A null zone id means the fallback is used. The result is still null if no offset is
         // supported either.
         Zone zoneId = (Zone)accessor.query(TemporalQueries.zoneId());
         Zone zone = zoneId;
         if (zoneId == null) {
            zone = (Zone)accessor.query(TemporalQueries.offset());
         }

         return zone;
      }
   };
   public static final DateTimeQuery ZONE_ID = new DateTimeQuery() {
      public Zone evaluate(DateTimeAccessor accessor) {
         return (Zone)accessor.query(this);
      }
   };

   public static final DateTimeQuery chronology() {
      return CHRONOLOGY;
   }

   public static final DateTimeQuery localDate() {
      return LOCAL_DATE;
   }

   public static final DateTimeQuery localTime() {
      return LOCAL_TIME;
   }

   public static final DateTimeQuery offset() {
      return OFFSET;
   }

   public static final DateTimeQuery precision() {
      return PRECISION;
   }

   public static final DateTimeQuery zone() {
      return ZONE;
   }

   public static final DateTimeQuery zoneId() {
      return ZONE_ID;
   }
}
