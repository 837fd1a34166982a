# Links the app's and its libraries' resources with Debian's aapt: R classes in target/gen,
# the resource package in target/resources.ap_, and the libraries' classes in target/classes.
set -e
cd "$(dirname "$0")/target"
rm -rf aar gen && mkdir -p aar gen classes
for f in aar-files/*.aar; do n=$(basename "$f" .aar); mkdir -p aar/$n; (cd aar/$n && jar xf ../../$f); done
pk=$(for d in aar/*; do [ -s $d/R.txt ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml; done | paste -sd: -)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  $(for d in aar/*/res; do printf -- '-S %s ' $d; done) \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ --extra-packages $pk
for j in aar/*/classes.jar; do (cd classes && jar xf ../$j); done
