#!/usr/bin/env python3
"""Stand-in server for the app's tests: the weather proxy (api.php), ipfind (/me) and the
country-code lookup (/pep/gcc), in plain HTTP on 127.0.0.1. Not the real services.

The app (system property weather.server) replaces scheme+host of its URLs by this server and keeps
path+query. Everything is computed from the request: forecasts (Dark Sky shape, US units) from the
coordinates and the time, geocoding and IP locations from the city table in cities.csv.
  python3 server.py [--port 8765]
"""
import argparse, base64, csv, json, math, os, urllib.parse
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

try:
    from zoneinfo import ZoneInfo
except ImportError:
    ZoneInfo = None

DEFAULT_CITY = "New York"  # ipfind / gcc answer for addresses the table does not list


def load_cities():
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "cities.csv"), encoding="utf-8") as f:
        cities = list(csv.DictReader(f))
    for c in cities:
        c["lat"], c["lng"], c["offset"] = float(c["lat"]), float(c["lng"]), float(c["offset"])
        c["ips"] = c["ip"].split()
        try:
            c["tz"] = ZoneInfo(c["timezone"])
        except Exception:
            c["tz"] = timezone(timedelta(hours=c["offset"]))
    return cities


CITIES = load_cities()
ISSUED_KEYS = set()


def distance(lat1, lng1, lat2, lng2):
    p1, p2, dl = math.radians(lat1), math.radians(lat2), math.radians(lng2 - lng1)
    c = math.sin(p1) * math.sin(p2) + math.cos(p1) * math.cos(p2) * math.cos(dl)
    return math.acos(max(-1.0, min(1.0, c)))


def nearest_city(lat, lng):
    return min(CITIES, key=lambda c: distance(lat, lng, c["lat"], c["lng"]))


def city_for_ip(ip):
    ip = ip[7:] if ip.startswith("::ffff:") else ip
    return next((c for c in CITIES if ip in c["ips"]), None) or next(c for c in CITIES if c["city"] == DEFAULT_CITY)


# ---------------------------------------------------------------- sun, moon, noise

def sun_at(t):
    """Declination (deg) and equation of time (minutes) at unix time t (low-precision almanac formulas)."""
    n = t / 86400.0 - 10957.5
    L = (280.460 + 0.9856474 * n) % 360
    g = math.radians((357.528 + 0.9856003 * n) % 360)
    lam = math.radians(L + 1.915 * math.sin(g) + 0.020 * math.sin(2 * g))
    eps = math.radians(23.439 - 0.0000004 * n)
    decl = math.degrees(math.asin(math.sin(eps) * math.sin(lam)))
    ra = math.degrees(math.atan2(math.cos(eps) * math.sin(lam), math.cos(lam))) % 360
    eot = ((L - ra + 180) % 360 - 180) * 4
    return decl, eot


def hour_angle(lat, decl):
    """Half-day arc (deg) from sunrise to noon; clamped to 0 (polar night) or 180 (polar day)."""
    x = (math.cos(math.radians(90.833)) / (math.cos(math.radians(lat)) * math.cos(math.radians(decl)) or 1e-9)
         - math.tan(math.radians(lat)) * math.tan(math.radians(decl)))
    return math.degrees(math.acos(max(-1.0, min(1.0, x))))


def sun_position(lat, lng, t):
    """(elevation deg, true solar hour, half-day arc deg, declination deg)."""
    decl, eot = sun_at(t)
    solar_hour = ((t % 86400) / 3600.0 + lng / 15.0 + eot / 60.0) % 24
    h, la, de = math.radians(15 * (solar_hour - 12)), math.radians(lat), math.radians(decl)
    elev = math.degrees(math.asin(math.sin(la) * math.sin(de) + math.cos(la) * math.cos(de) * math.cos(h)))
    return elev, solar_hour, hour_angle(lat, decl), decl


def sun_times(lat, lng, day_utc_midnight):
    """Sunrise and sunset (unix) of a calendar day; at polar night both fall on solar noon."""
    guess = day_utc_midnight + (12 - lng / 15.0) * 3600
    decl, eot = sun_at(guess)
    noon = guess - eot * 60
    half = hour_angle(lat, decl) / 15.0 * 3600
    return int(noon - half), int(noon + half)


def moon_phase(t):
    """Fraction of the synodic month since the new moon of 2000-01-06 18:14 UTC (0 new, 0.5 full)."""
    return round(((t - 947182440) / 86400.0 / 29.530588853) % 1.0, 2)


def hash01(*ints):
    x = 0x811C9DC5
    for i in ints:
        x = ((x ^ (i & 0xFFFFFFFF)) * 0x01000193) & 0xFFFFFFFF
        x ^= x >> 13
        x = (x * 0x5BD1E995) & 0xFFFFFFFF
        x ^= x >> 15
    return x / 4294967296.0


def smooth(channel, lat, lng, hours, cell, period):
    """Value noise in 0..1, interpolated over a (lat, lng, time) lattice: same input, same value."""
    fx, fy, ft = lat / cell, lng / cell, hours / period
    ix, iy, it = math.floor(fx), math.floor(fy), math.floor(ft)
    wx, wy, wt = [(f - i) ** 2 * (3 - 2 * (f - i)) for f, i in ((fx, ix), (fy, iy), (ft, it))]
    total = 0.0
    for dx in (0, 1):
        for dy in (0, 1):
            for dt in (0, 1):
                w = (wx if dx else 1 - wx) * (wy if dy else 1 - wy) * (wt if dt else 1 - wt)
                total += w * hash01(channel, ix + dx, iy + dy, it + dt, int(cell * 10))
    return total


def noise(channel, lat, lng, t):
    h = t / 3600.0
    return 0.65 * smooth(channel, lat, lng, h, 2.0, 18.0) + 0.35 * smooth(channel + 100, lat, lng, h, 0.5, 6.0)


def clamp(x, lo=0.0, hi=1.0):
    return max(lo, min(hi, x))


# ---------------------------------------------------------------- weather model

def to_f(c):
    return c * 9 / 5 + 32


def apparent(tf, rh, wind):
    if tf <= 50 and wind >= 3:
        v = wind ** 0.16
        return 35.74 + 0.6215 * tf - 35.75 * v + 0.4275 * tf * v
    if tf >= 80:
        r = rh * 100
        return (-42.379 + 2.04901523 * tf + 10.14333127 * r - 0.22475541 * tf * r - 6.83783e-3 * tf * tf
                - 5.481717e-2 * r * r + 1.22874e-3 * tf * tf * r + 8.5282e-4 * tf * r * r - 1.99e-6 * tf * tf * r * r)
    return tf


def icon_for(p, daytime=True):
    if p["precipIntensity"] > 0 and p["precipProbability"] >= 0.3:
        return p["precipType"]
    if p["visibility"] < 1:
        return "fog"
    if p["windSpeed"] >= 20:
        return "wind"
    if p["cloudCover"] >= 0.75:
        return "cloudy"
    if p["cloudCover"] >= 0.3:
        return "partly-cloudy-day" if daytime else "partly-cloudy-night"
    return "clear-day" if daytime else "clear-night"


def summary_for(p, icon):
    if icon in ("rain", "snow", "sleet"):
        word, rate = icon.capitalize(), p["precipIntensity"]
        return ("Drizzle" if icon == "rain" else "Light " + word) if rate < 0.02 else \
            "Light " + word if rate < 0.1 else word if rate < 0.3 else "Heavy " + word
    return {"fog": "Foggy", "wind": "Windy"}.get(icon) or (
        "Overcast" if p["cloudCover"] >= 0.9 else "Mostly Cloudy" if p["cloudCover"] >= 0.75 else
        "Partly Cloudy" if p["cloudCover"] >= 0.3 else "Clear")


def point(lat, lng, t):
    """One Dark Sky data point at (lat, lng) and unix time t."""
    elev, solar_hour, arc, decl = sun_position(lat, lng, t)
    cloud = clamp(0.5 + 2.2 * (noise(1, lat, lng, t) - 0.5))
    wet = noise(2, lat, lng, t)
    rate = max(0.0, cloud - 0.85) * (0.2 + wet) * 1.5
    rate = round(rate, 4) if rate >= 0.002 else 0.0
    prob = round(clamp(rate / 0.03) if rate else clamp((cloud - 0.5) * 0.4), 2)
    # temperature (deg C): latitude climate, season (peaks ~19 Jul in the north), diurnal cycle, weather
    doy = (t / 86400.0 - 10957) % 365.2422
    season = math.cos(2 * math.pi * (doy - 200) / 365.2422) * (1 if lat >= 0 else -1)
    sunrise = clamp(12 - arc / 15.0, 2.0, 14.0)
    if sunrise <= solar_hour <= 15:
        shape = -math.cos(math.pi * (solar_hour - sunrise) / (15 - sunrise))
    else:
        shape = math.cos(math.pi * ((solar_hour - 15) % 24) / (24 - 15 + sunrise))
    noon_elev = 90 - abs(lat - decl)
    amplitude = 5.0 * (1 - 0.5 * cloud) * (0.3 + 0.7 * clamp(noon_elev / 45))
    temp_c = (27 - 0.0055 * lat * lat + (0.22 if lat >= 0 else 0.12) * abs(lat) * season + amplitude * shape
              + 6 * (noise(3, lat, lng, t) - 0.5) - (2 if rate else 0))
    rh = clamp(0.45 + 0.35 * cloud + 0.3 * (noise(4, lat, lng, t) - 0.5) + (0.1 if abs(lat) < 23.5 else 0)
               - 0.12 * shape + (0.15 if rate else 0), 0.1, 1.0)
    gamma = math.log(rh) + 17.62 * temp_c / (243.12 + temp_c)
    dew_c = 243.12 * gamma / (17.62 - gamma)
    wind = 2 + 22 * noise(6, lat, lng, t) ** 2 + 8 * max(0.0, cloud - 0.7)
    visibility = 10 - 40 * rate
    if rh >= 0.95 and wind < 6:
        visibility = 0.5 + 10 * (1 - rh)
    tf = to_f(temp_c)
    p = {
        "time": int(t),
        "temperature": round(tf, 2),
        "apparentTemperature": round(apparent(tf, rh, wind), 2),
        "dewPoint": round(to_f(dew_c), 2),
        "humidity": round(rh, 2),
        "pressure": round(1013 + 24 * (noise(5, lat, lng, t) - 0.5) - 8 * cloud + 4, 1),
        "windSpeed": round(wind, 2),
        "windGust": round(wind * (1.3 + 0.5 * noise(7, lat, lng, t)), 2),
        "windBearing": int(noise(8, lat, lng, t) * 720) % 360,
        "cloudCover": round(cloud, 2),
        "uvIndex": int(round(12 * max(0.0, math.sin(math.radians(elev))) ** 1.3 * (1 - 0.6 * cloud))),
        "visibility": round(clamp(visibility, 0.1, 10), 2),
        "ozone": round(290 + 40 * abs(lat) / 90 + 30 * (noise(9, lat, lng, t) - 0.5), 1),
        "precipIntensity": rate,
        "precipProbability": prob,
    }
    if rate:
        p["precipType"] = "snow" if tf <= 32 else "sleet" if tf <= 36 else "rain"
    p["icon"] = icon_for(p, elev > -0.833)
    p["summary"] = summary_for(p, p["icon"])
    return dict(sorted(p.items()))


def part_of_day(t, tz):
    h = datetime.fromtimestamp(t, tz).hour
    return "overnight" if h < 6 else "in the morning" if h < 12 else "in the afternoon" if h < 18 else "in the evening"


def day_point(lat, lng, tz, day):
    """Daily data point of the local calendar date `day` (a datetime.date)."""
    start = datetime(day.year, day.month, day.day, tzinfo=tz)
    nxt = day + timedelta(days=1)
    end = datetime(nxt.year, nxt.month, nxt.day, tzinfo=tz).timestamp()
    t0 = int(start.timestamp())
    hours = [point(lat, lng, t) for t in range(t0, int(end), 3600)]
    night = [point(lat, lng, t) for t in range(t0 + 18 * 3600, t0 + 32 * 3600, 3600)]
    rise, sset = sun_times(lat, lng, datetime(day.year, day.month, day.day, tzinfo=timezone.utc).timestamp())
    daylight = [h for h in hours if rise <= h["time"] <= sset] or hours
    mean = lambda k: sum(h[k] for h in hours) / len(hours)
    hot, cold = max(hours, key=lambda h: h["temperature"]), min(hours, key=lambda h: h["temperature"])
    ahot = max(hours, key=lambda h: h["apparentTemperature"])
    acold = min(hours, key=lambda h: h["apparentTemperature"])
    high, low = max(daylight, key=lambda h: h["temperature"]), min(night, key=lambda h: h["temperature"])
    wettest = max(hours, key=lambda h: h["precipIntensity"])
    d = {
        "time": t0, "sunriseTime": rise, "sunsetTime": sset, "moonPhase": moon_phase(t0 + 12 * 3600),
        "temperatureMax": hot["temperature"], "temperatureMaxTime": hot["time"],
        "temperatureMin": cold["temperature"], "temperatureMinTime": cold["time"],
        "temperatureHigh": high["temperature"], "temperatureHighTime": high["time"],
        "temperatureLow": low["temperature"], "temperatureLowTime": low["time"],
        "apparentTemperatureMax": ahot["apparentTemperature"], "apparentTemperatureMaxTime": ahot["time"],
        "apparentTemperatureMin": acold["apparentTemperature"], "apparentTemperatureMinTime": acold["time"],
        "dewPoint": round(mean("dewPoint"), 2), "humidity": round(mean("humidity"), 2),
        "pressure": round(mean("pressure"), 1), "windSpeed": round(mean("windSpeed"), 2),
        "windGust": max(h["windGust"] for h in hours), "windBearing": hours[len(hours) // 2]["windBearing"],
        "cloudCover": round(mean("cloudCover"), 2), "uvIndex": max(h["uvIndex"] for h in hours),
        "visibility": round(mean("visibility"), 2), "ozone": round(mean("ozone"), 1),
        "precipIntensity": round(mean("precipIntensity"), 4),
        "precipIntensityMax": wettest["precipIntensity"],
        "precipProbability": max(h["precipProbability"] for h in hours),
    }
    rainy = [h for h in hours if h["icon"] in ("rain", "snow", "sleet")]
    if wettest["precipIntensity"]:
        d["precipType"] = wettest["precipType"]
    d["icon"] = icon_for(dict(d, precipIntensity=d["precipIntensityMax"] if len(rainy) >= 3 else 0))
    if d["icon"] in ("rain", "snow", "sleet") and rainy:
        d["summary"] = "%s %s." % (summary_for(wettest, d["icon"]), part_of_day(rainy[0]["time"], tz))
    else:
        d["summary"] = summary_for(d, d["icon"]) + " throughout the day."
    return dict(sorted(d.items()))


def block(summary, data):
    icons = [p["icon"].replace("-night", "-day") for p in data]
    return {"summary": summary, "icon": max(set(icons), key=icons.count), "data": data}


def hourly_summary(hours, tz):
    names = [h["summary"] for h in hours]
    main = max(set(names), key=names.count)
    wet = [h for h in hours if h["icon"] in ("rain", "snow", "sleet")]
    if wet and main not in [h["summary"] for h in wet]:
        return "%s, with %s starting %s." % (main, wet[0]["summary"].lower(), part_of_day(wet[0]["time"], tz))
    return main + " throughout the day."


def daily_summary(days, tz):
    name = lambda d: datetime.fromtimestamp(d["time"], tz).strftime("%A")
    wet = [d for d in days if d["icon"] in ("rain", "snow", "sleet")]
    hot = max(days, key=lambda d: d["temperatureMax"])
    first = "No precipitation throughout the week"
    if wet:
        kind = summary_for(dict(wet[0], precipIntensity=wet[0]["precipIntensityMax"]), wet[0]["icon"])
        first = "%s on %s" % (kind, " and ".join(name(d) for d in wet[:2]))
    return "%s, with high temperatures peaking at %d\u00b0F on %s." % (first, round(hot["temperatureMax"]), name(hot))


def forecast(lat, lng, at=None):
    """Forecast now (at None: 48 hours and 8 days) or Time Machine at unix time `at` (that local day)."""
    city = nearest_city(lat, lng)
    tz = city["tz"]
    now = int(at if at is not None else datetime.now(timezone.utc).timestamp())
    local = datetime.fromtimestamp(now, tz)
    if at is None:
        start = int(local.replace(minute=0, second=0, microsecond=0).timestamp())
        hours = [point(lat, lng, start + i * 3600) for i in range(48)]
        days = [day_point(lat, lng, tz, local.date() + timedelta(days=i)) for i in range(8)]
    else:
        days = [day_point(lat, lng, tz, local.date())]
        nxt = local.date() + timedelta(days=1)
        end = int(datetime(nxt.year, nxt.month, nxt.day, tzinfo=tz).timestamp())
        hours = [point(lat, lng, t) for t in range(days[0]["time"], end, 3600)]
    offset = local.utcoffset().total_seconds() / 3600
    return {
        "latitude": lat, "longitude": lng, "timezone": city["timezone"],
        "offset": offset if offset % 1 else int(offset),
        "currently": point(lat, lng, now),
        "hourly": block(hourly_summary(hours, tz), hours),
        "daily": block(daily_summary(days, tz) if at is None else days[0]["summary"], days),
        "flags": {"units": "us", "sources": ["stand-in"]},
    }


# ---------------------------------------------------------------- geocoding, ipfind

def geocode_result(c):
    comp = lambda name, short, kind: {"long_name": name, "short_name": short, "types": [kind, "political"]}
    return {
        "formatted_address": "%s, %s, %s" % (c["city"], c["admin"], c["country"]),
        "geometry": {"location": {"lat": c["lat"], "lng": c["lng"]}, "location_type": "APPROXIMATE"},
        "address_components": [comp(c["city"], c["city"], "locality"),
                               comp(c["admin"], c["admin"], "administrative_area_level_1"),
                               comp(c["country"], c["code"], "country")],
        "place_id": "stand-in-" + c["code"].lower() + "-" + c["city"].lower().replace(" ", "-"),
        "types": ["locality", "political"],
    }


def geocode(query):
    q = urllib.parse.parse_qs(query)
    if "latlng" in q:
        lat, lng = (float(v) for v in q["latlng"][0].split(","))
        found = [nearest_city(lat, lng)]
    else:
        text = q.get("address", [""])[0].strip().lower()
        found = [c for c in CITIES if text and (text in c["city"].lower() or text in ("%s, %s" % (c["city"], c["country"])).lower())]
    return {"results": [geocode_result(c) for c in found], "status": "OK" if found else "ZERO_RESULTS"}


def ipfind(ip):
    c = city_for_ip(ip)
    return {"ip_address": ip, "country": c["country"], "country_code": c["code"], "continent": c["continent"],
            "city": c["city"], "region": c["admin"], "timezone": c["timezone"],
            "longitude": c["lng"], "latitude": c["lat"]}


def decode_param(param):
    s = param.strip().replace(" ", "+").replace("-", "+").replace("_", "/")
    return base64.b64decode(s + "=" * (-len(s) % 4), validate=True).decode("utf-8")


def coordinates(upstream, count):
    values = [float(v) for v in urllib.parse.urlsplit(upstream).path.rstrip("/").rsplit("/", 1)[-1].split(",")]
    if len(values) != count or not (-90 <= values[0] <= 90 and -180 <= values[1] <= 180):
        raise ValueError("bad coordinates")
    return values


def proxy(param):
    """(status, content, body) for api.php?param=..."""
    payload = decode_param(param)
    head, sep, upstream = payload.partition("&request=")
    kind = urllib.parse.parse_qs(head).get("type", [""])[0]
    if not sep or not upstream:
        raise ValueError("no request")
    if kind == "1":
        key = os.urandom(16).hex()
        ISSUED_KEYS.add(key)
        return 200, "text", key
    if kind == "2":
        return 200, "json", forecast(*coordinates(upstream, 2))
    if kind == "5":
        lat, lng, at = coordinates(upstream, 3)
        return 200, "json", forecast(lat, lng, int(at))
    if kind == "4":
        return 200, "json", geocode(urllib.parse.urlsplit(upstream).query)
    return 400, "text", "unknown type: " + kind


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        ip = self.client_address[0]
        if url.path.endswith("/api.php"):
            try:
                self.reply(*proxy(query["param"][0]))
            except (KeyError, ValueError, UnicodeDecodeError) as e:
                self.reply(400, "text", "bad param: %s" % e)
        elif url.path == "/me":
            key = query.get("auth", [""])[0]
            if not key:
                self.reply(401, "json", {"error": "auth key missing"})
            elif key not in ISSUED_KEYS:
                self.reply(403, "json", {"error": "invalid auth key"})
            else:
                self.reply(200, "json", ipfind(ip))
        elif url.path == "/pep/gcc":
            self.reply(200, "text", city_for_ip(ip)["code"])
        else:
            self.reply(404, "text", "not found")

    def reply(self, status, kind, body):
        data = (json.dumps(body, ensure_ascii=False) if kind == "json" else body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ("application/json" if kind == "json" else "text/plain") + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    server = ThreadingHTTPServer(("127.0.0.1", parser.parse_args().port), Handler)
    server.daemon_threads = True
    server.serve_forever()
