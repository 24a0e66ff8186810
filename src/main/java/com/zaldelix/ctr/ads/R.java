package com.zaldelix.ctr.ads;

public final class R {
   private R() {
   }

   public static final class mipmap {
      public static int app_icon = 2131689472;
      public static int app_icon_round = 2131689473;
      public static int ic_launcher_background = 2131689474;
      public static int ic_launcher_foreground = 2131689475;

      private mipmap() {
      }
   }

   public static final class string {
      public static int app_name = 2131886121;

      private string() {
      }
   }
}
