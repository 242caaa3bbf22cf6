#!/usr/bin/env python3
# Writes the files the stand-in's /downloads/ serves (run from the project root, once; the
# outputs are committed):
#   stubs/data/downloads/poi_rettungspunkte.db.gz, poi_osm.db.gz: gzipped SQLite files with the
#     app's own poi table (PoiDatabaseAndroid's schema, user_version 1) and a few POIs each;
#   stubs/data/downloads/maps/europe/Madeira.zip: Madeira.map as a top-level entry (the entry
#     layout OpenAndroMapsDownloader unpacks into <dataDir>/map/), taken from
#     stubs/data/maps/europe/Madeira.map when that fixture exists, else a small placeholder.
import gzip, math, os, sqlite3, tempfile, zipfile

OUT = 'stubs/data/downloads'

POIS = {
    # identifier, name, lat, lon, elevation, description, type, externalUrl
    'poi_rettungspunkte.db': [
        ('RP-BW-0815', 'Rettungspunkt Hohlohsee', 48.7240, 8.4260, 984, 'Forest rescue point at the Hohloh moor lake', 'rescue', ''),
        ('RP-BW-0816', 'Rettungspunkt Kaltenbronn', 48.7170, 8.4570, 870, 'Forest rescue point at the Kaltenbronn car park', 'rescue', ''),
        ('RP-BW-0817', 'Rettungspunkt Wildsee', 48.7060, 8.4370, 910, 'Forest rescue point at the Wildsee hide', 'rescue', ''),
    ],
    'poi_osm.db': [
        ('osm-node-1001', 'Mercado dos Lavradores', 32.6494, -16.9034, 20, 'Market hall in Funchal', 'marketplace', 'https://www.openstreetmap.org/node/1001'),
        ('osm-node-1002', 'Teleferico do Funchal', 32.6476, -16.9006, 5, 'Cable car from Funchal to Monte', 'aerialway', 'https://www.openstreetmap.org/node/1002'),
        ('osm-node-1003', 'Miradouro do Pico dos Barcelos', 32.6636, -16.9340, 355, 'Viewpoint above Funchal', 'viewpoint', 'https://www.openstreetmap.org/node/1003'),
        ('osm-node-1004', 'Hospital Dr. Nelio Mendonca', 32.6555, -16.9241, 90, 'Hospital', 'hospital', 'https://www.openstreetmap.org/node/1004'),
    ],
}


def x20(lon):  # MapCalculator.calcPixelX(256 px tiles, zoom 20)
    return int(math.floor((lon + 180) / 360 * 2 ** 20 * 256 + 0.5))


def y20(lat):  # MapCalculator.calcPixelY
    r = math.radians(lat)
    return int(math.floor(256 * (1 - math.log(math.tan(r) + 1 / math.cos(r)) / math.pi) / 2 * (1 << 20) + 0.5))


def poi_db(name, rows):
    path = os.path.join(tempfile.mkdtemp(), name)
    db = sqlite3.connect(path)
    db.execute('create table poi (  identifier TEXT primary key collate nocase, insertdate INTEGER, name TEXT,'
               ' lat REAL, lon REAL, elevation REAL, x20 INTEGER, y20 INTEGER, description TEXT, type TEXT,'
               ' thumbnailUrl TEXT, externalUrl TEXT)')
    for col in ('lat', 'lon', 'x20', 'y20'):
        db.execute('CREATE INDEX ic%s ON poi(%s)' % (col, col))
    for (ident, title, lat, lon, ele, desc, typ, url) in rows:
        db.execute('INSERT INTO poi VALUES (?,?,?,?,?,?,?,?,?,?,?,?)',
                   (ident, 1700000000000, title, lat, lon, ele, x20(lon), y20(lat), desc, typ, '', url))
    db.execute('PRAGMA user_version = 1')
    db.commit()
    db.execute('VACUUM')
    db.close()
    with open(path, 'rb') as f:
        data = f.read()
    with open(os.path.join(OUT, name + '.gz'), 'wb') as f:
        f.write(gzip.compress(data, mtime=0))


for name, rows in POIS.items():
    poi_db(name, rows)

fixture = 'stubs/data/maps/europe/Madeira.map'
if os.path.exists(fixture):
    with open(fixture, 'rb') as f:
        mapdata = f.read()
else:
    mapdata = b'mapsforge binary OSM\nplaceholder for stubs/data/maps/europe/Madeira.map\n'
with zipfile.ZipFile(os.path.join(OUT, 'maps/europe/Madeira.zip'), 'w', zipfile.ZIP_DEFLATED) as z:
    z.writestr(zipfile.ZipInfo('Madeira.map', (2024, 1, 1, 0, 0, 0)), mapdata, zipfile.ZIP_DEFLATED)
