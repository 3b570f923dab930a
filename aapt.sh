#!/bin/sh
# Run by Maven (generate-sources): unpack the Shimmer AAR and the ViewPagerIndicator apklib, compile all res/
# with Debian's aapt into R.java (app + library packages) and the resources APK that Robolectric loads.
# Usage: sh aapt.sh SHIMMER_AAR VPI_APKLIB MONITOR_AAR   (paths come from dependency:properties)
set -eu
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
FW=/usr/share/android-framework-res/framework-res.apk
T=target; GEN=$T/generated-sources/aapt
rm -rf $T/libs $GEN
mkdir -p $T/libs/shimmer $T/libs/vpi $T/libs/monitor $GEN $T/classes $T/test-classes
(cd $T/libs/shimmer && jar xf "$1" classes.jar res)
(cd $T/libs/vpi && jar xf "$2" src res)
# the apklib's sources compile with the app, less IcsLinearLayout (clashes with API 35's LinearLayout) and its two users
rm $T/libs/vpi/src/com/viewpagerindicator/IcsLinearLayout.java $T/libs/vpi/src/com/viewpagerindicator/TabPageIndicator.java \
   $T/libs/vpi/src/com/viewpagerindicator/IconPageIndicator.java
cp -R $T/libs/vpi/src/. $GEN/
(cd $T/classes && jar xf ../libs/shimmer/classes.jar com)
(cd $T/libs/monitor && jar xf "$3" classes.jar)
(cd $T/test-classes && jar xf ../libs/monitor/classes.jar androidx)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S $T/libs/shimmer/res -S $T/libs/vpi/res \
  -I $FW --extra-packages com.romainpiel.shimmer:com.viewpagerindicator \
  -J $GEN -F $T/resources.ap_
# aapt also writes Manifest.java (from <permission> tags); the app checks its own in.
find $GEN -name Manifest.java -delete
