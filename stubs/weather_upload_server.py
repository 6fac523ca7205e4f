#!/usr/bin/env python3
"""Stand-in for the app's two outside servers, for runs and tests on this machine.

A small HTTP server (Python 3 standard library only) that listens on 127.0.0.1 only and serves:

* the weather API that the string resources weather_api_*_url point at:
    GET /api/<key>/conditions/q/<lat>,<lon>.json     current conditions
    GET /api/<key>/hourly/q/<lat>,<lon>.json         the next 36 hours
    GET /api/<key>/forecast10day/q/<lat>,<lon>.json  the next 10 days
  Answers are computed from the places in weather_places.json (next to this file): the place
  nearest to the coordinates, with times counted from now. A missing or wrong key gives 401,
  malformed coordinates give 400, any other path 404.
* the data upload that the engine properties SERVER_URL and SERVER_URL2 point at:
    POST /glance/data  and  POST /backup/glance/data
  The body must be the JSON of a GlanceDataUploadBean, gzipped (Content-Encoding: gzip) or plain.
  Each upload is kept as one file in the folder given by --upload-dir, and the answer is
  {"result":"OK"}; a body that is not that JSON gets 400.

Start: python3 stubs/weather_upload_server.py --upload-dir /tmp/uploads [--port 8089]
"""

import argparse
import datetime
import gzip
import itertools
import json
import math
import os
import re
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

API_KEY = "standin-key"
WEATHER_PATH = re.compile(r"^/api/([^/]*)/(conditions|hourly|forecast10day)/q/([^/]*)\.json$")
UPLOAD_PATHS = ("/glance/data", "/backup/glance/data")
ICON_URL = "http://localhost:8089/i/c/k/%s.gif"
HOURS, DAYS = 36, 10

# Keys of a GlanceDataUploadBean (Gson leaves out null fields) and of its list items.
UPLOAD_FIELDS = {"ciid": str, "deviceId": str, "uploadTime": int, "uploadTimeTz": str,
                 "appVersion": str, "appVersionCode": int, "firstInstallTime": int,
                 "firstInstallTimeTz": str, "installedBatteryGuru": bool, "nvpList": list,
                 "notificationList": list}
UPLOAD_REQUIRED = {"uploadTime", "appVersionCode", "firstInstallTime", "installedBatteryGuru",
                   "nvpList", "notificationList"}
NVP_FIELDS = {"name": str, "value": str, "type": str}
NOTIFICATION_FIELDS = {"pkg": str, "appVersion": str, "success": bool, "count": int}


def fits(obj, fields, required=()):
    """True if obj is a JSON object whose keys are known, of the right types, with the required."""
    return (isinstance(obj, dict) and set(required) <= obj.keys() <= fields.keys()
            and all(isinstance(v, fields[k]) and (fields[k] is bool or not isinstance(v, bool))
                    for k, v in obj.items()))


def is_upload_bean(obj):
    return (fits(obj, UPLOAD_FIELDS, UPLOAD_REQUIRED)
            and all(fits(n, NVP_FIELDS) for n in obj["nvpList"])
            and all(fits(n, NOTIFICATION_FIELDS) for n in obj["notificationList"]))


def nearest(places, lat, lon):
    def distance(p):
        dlon = math.radians(p["lon"] - lon)
        a, b = math.radians(lat), math.radians(p["lat"])
        return math.acos(max(-1.0, min(1.0, math.sin(a) * math.sin(b)
                                       + math.cos(a) * math.cos(b) * math.cos(dlon))))
    return min(places, key=distance)


def fahrenheit(c):
    return c * 9 / 5 + 32


def conditions(p, now):
    return {"current_observation": {
        "display_location": {"full": p["full"], "latitude": str(p["lat"]), "longitude": str(p["lon"])},
        "observation_epoch": str(now), "weather": p["weather"],
        "temp_c": p["temp_c"], "temp_f": round(fahrenheit(p["temp_c"]), 1),
        "relative_humidity": "%d%%" % p["humidity"], "wind_dir": p["wind_dir"],
        "wind_kph": p["wind_kph"], "icon": p["icon"], "icon_url": ICON_URL % p["icon"]}}


def hourly(p, now):
    first = now // 3600 + 1
    hours = []
    for i in range(HOURS):
        epoch = (first + i) * 3600
        c = p["temp_c"] + 3 * math.sin(2 * math.pi * ((epoch // 3600) % 24 - 9) / 24)
        hours.append({
            "FCTTIME": {"epoch": str(epoch), "hour": str((epoch // 3600) % 24), "min": "00"},
            "temp": {"english": str(round(fahrenheit(c))), "metric": str(round(c))},
            "condition": p["weather"], "icon": p["icon"], "icon_url": ICON_URL % p["icon"],
            "wspd": {"english": str(round(p["wind_kph"] / 1.609)), "metric": str(p["wind_kph"])},
            "wdir": {"dir": p["wind_dir"], "degrees": str(p["wind_degrees"])},
            "humidity": str(p["humidity"]), "pop": str(p["pop"]),
            "qpf": {"english": str(round(p["qpf_mm"] / 24 / 25.4, 2)),
                    "metric": str(round(p["qpf_mm"] / 24, 1))}})
    return {"hourly_forecast": hours}


def forecast10day(p, now):
    today = datetime.datetime.fromtimestamp(now, datetime.timezone.utc).date()
    snow_cm = p["qpf_mm"] if "snow" in p["icon"] else 0.0
    wind = {"mph": round(p["wind_kph"] / 1.609), "kph": p["wind_kph"], "dir": p["wind_dir"],
            "degrees": p["wind_degrees"]}
    days = []
    for i in range(DAYS):
        day = today + datetime.timedelta(days=i)
        epoch = int(datetime.datetime(day.year, day.month, day.day, 19,
                                      tzinfo=datetime.timezone.utc).timestamp())
        hi, lo = p["temp_c"] + 4, p["temp_c"] - 4
        days.append({
            "date": {"epoch": str(epoch), "day": day.day, "month": day.month, "year": day.year,
                     "weekday": day.strftime("%A"), "weekday_short": day.strftime("%a")},
            "period": i + 1,
            "high": {"fahrenheit": str(round(fahrenheit(hi))), "celsius": str(round(hi))},
            "low": {"fahrenheit": str(round(fahrenheit(lo))), "celsius": str(round(lo))},
            "conditions": p["weather"], "icon": p["icon"], "icon_url": ICON_URL % p["icon"],
            "skyicon": "", "pop": p["pop"],
            "qpf_allday": {"in": round(p["qpf_mm"] / 25.4, 2), "mm": p["qpf_mm"]},
            "snow_allday": {"in": round(snow_cm / 2.54, 2), "cm": snow_cm},
            "maxwind": wind, "avewind": wind, "avehumidity": p["humidity"],
            "maxhumidity": p["humidity"], "minhumidity": p["humidity"]})
    return {"forecast": {"simpleforecast": {"forecastday": days}}}


FEATURES = {"conditions": conditions, "hourly": hourly, "forecast10day": forecast10day}


class Handler(BaseHTTPRequestHandler):

    def answer(self, status, obj):
        body = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        m = WEATHER_PATH.match(self.path)
        if not m:
            return self.answer(404, {"error": "not found"})
        key, feature, query = m.groups()
        if key != API_KEY:
            return self.answer(401, {"error": "keynotfound"})
        try:
            lat, lon = (float(v) for v in query.split(","))
            if not (-90 <= lat <= 90 and -180 <= lon <= 180):
                raise ValueError(query)
        except ValueError:
            return self.answer(400, {"error": "querynotfound"})
        place = nearest(self.server.places, lat, lon)
        self.answer(200, FEATURES[feature](place, int(time.time())))

    def do_POST(self):
        if self.path not in UPLOAD_PATHS:
            return self.answer(404, {"error": "not found"})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            if self.headers.get("Content-Encoding", "").lower() == "gzip":
                body = gzip.decompress(body)
            bean = json.loads(body.decode("utf-8"))
        except (OSError, EOFError, ValueError):
            return self.answer(400, {"result": "ERROR", "error": "not JSON"})
        if not is_upload_bean(bean):
            return self.answer(400, {"result": "ERROR", "error": "not a GlanceDataUploadBean"})
        name = "upload-%d-%d.json" % (time.time() * 1000, next(self.server.counter))
        with open(os.path.join(self.server.upload_dir, name), "w") as f:
            json.dump(bean, f)
        self.answer(200, {"result": "OK"})


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--upload-dir", required=True)
    parser.add_argument("--places", default=os.path.join(os.path.dirname(__file__),
                                                         "weather_places.json"))
    args = parser.parse_args()
    os.makedirs(args.upload_dir, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    with open(args.places) as f:
        server.places = json.load(f)
    server.upload_dir = args.upload_dir
    server.counter = itertools.count()
    print("listening on 127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
