#!/usr/bin/env python3
"""Stand-in for the app's own server (it can't be had here): a small HTTP server on 127.0.0.1.

It answers the three calls the app makes, from the JSON files in data/:
  /service/wei/getconfiginfo          -> data/config.json (the ad section)
  /service/wei/getupgradeinfo         -> data/upgrade.json (the newest version)
  /service/wei/dayofcoffee?date=yyyyMMdd
                                      -> the recommendations of that day and the days before it,
                                         one a day, taken in turn from data/recommends.json
  /music/<name>.wav                   -> a short tone, the music a recommendation plays
  /poster/<name>.png                  -> a plain PNG in the colour the name gives, a card's poster
Usage: python3 stubs/server/server.py [port]   (default 8765, the app's api_base)
"""
import datetime
import io
import json
import math
import os
import struct
import sys
import wave
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
DAYS_PER_PAGE = 5


def load(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return json.load(f)


def recommends(date, base):
    """The page of days ending at date: each day gets entry (day number % count) of the data."""
    entries = load('recommends.json')
    day = datetime.datetime.strptime(date, '%Y%m%d').replace(tzinfo=datetime.timezone.utc)
    data = []
    for i in range(DAYS_PER_PAGE):
        current = day - datetime.timedelta(days=i)
        entry = dict(entries[current.toordinal() % len(entries)])
        entry['date'] = int(current.timestamp())
        entry['kuid'] = int(current.strftime('%Y%m%d'))
        entry['poster'] = {'url': base + '/poster/' + entry['poster']['url'] + '.png'}
        music = dict(entry['music'])
        music['url'] = base + '/music/' + music['url']
        entry['music'] = music
        data.append(entry)
    return {'status': 'ok', 'data': data}


def tone(frequency, seconds=3, rate=24000):
    out = io.BytesIO()
    with wave.open(out, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * frequency * n / rate)))
                               for n in range(seconds * rate)))
    return out.getvalue()


def poster(color, size=64):
    """A solid square PNG of colour rrggbb."""
    rgb = bytes.fromhex(color)
    raw = b''.join(b'\0' + rgb * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        base = 'http://%s:%d' % self.server.server_address[:2]
        try:
            if url.path == '/service/wei/getconfiginfo':
                self.reply(load('config.json'))
            elif url.path == '/service/wei/getupgradeinfo':
                upgrade = load('upgrade.json')
                upgrade['url'] = base + upgrade['url']
                self.reply(upgrade)
            elif url.path == '/service/wei/dayofcoffee' and 'date' in query:
                self.reply(recommends(query['date'][0], base))
            elif url.path.startswith('/poster/') and url.path.endswith('.png'):
                self.send(200, 'image/png', poster(url.path[len('/poster/'):-len('.png')]))
            elif url.path.startswith('/music/') and url.path.endswith('.wav'):
                name = url.path[len('/music/'):-len('.wav')]
                self.send(200, 'audio/wav', tone(220 + 20 * (sum(map(ord, name)) % 20)))
            else:
                self.send(404, 'text/plain', b'not found')
        except ValueError as e:
            self.send(400, 'text/plain', str(e).encode())

    def reply(self, obj):
        self.send(200, 'application/json; charset=utf-8', json.dumps(obj, ensure_ascii=False).encode('utf-8'))

    def send(self, code, kind, body):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print('voice tool server stand-in on http://127.0.0.1:%d' % port, flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
