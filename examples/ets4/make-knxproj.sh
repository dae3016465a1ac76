#!/bin/sh
# Builds the example ETS project export ets5_bad_dt3.knxproj (a zip of its XML files) from the folder
# ets5_bad_dt3 beside this script.
cd "$(dirname "$0")/ets5_bad_dt3" && rm -f ../ets5_bad_dt3.knxproj && jar --create --no-manifest --file ../ets5_bad_dt3.knxproj knx_master.xml P-0001
