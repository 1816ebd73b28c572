// Stand-in for the CoberIM push server, which can't be had here: socket.io chat events and the
// HTTP paths the app calls, on one port (PORT, default 6789). State lives in memory.
//   socket.io: authentication (a number is bound to the first device that logs in; another device
//     gets changeDevice until it asks with changeDevice true, which moves the number and tells the
//     old device user-logged-in-from-other-device), chat-message-did-received, chat-message,
//     chat-history.
//   HTTP: POST /push {tel, content} pushes a message to a number; POST /users/add-channel;
//     GET /GetUserInfo.ashx?handphone=; GET /push.xml (POST {version} sets the version it names);
//     GET /app.apk (ranges); GET /about.htm.
'use strict';
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.env.PORT || process.argv[2] || 6789);
let upgradeVersion = process.env.UPGRADE_VERSION || '2'; // POST /push.xml {"version"} changes it
const APK = Buffer.alloc(300 * 1024, 0);
for (let i = 0; i < APK.length; i++) APK[i] = (i * 31 + (i >> 8)) & 0xff;

const bindings = new Map(); // tel -> device uuid
const messages = []; // {mid, tel, from, timestamp, content, delivered}
const channels = new Map(); // tel -> Map(id -> name)
let nextMid = 1;

function store(tel, from, content) {
  const msg = { mid: String(nextMid++), tel, from, timestamp: Math.floor(Date.now() / 1000), content, delivered: false };
  messages.push(msg);
  return msg;
}
const wire = (m) => ({ mid: m.mid, tel: m.tel, timestamp: m.timestamp, content: m.content });

function deliverPending(tel) {
  const pending = messages.filter((m) => m.tel === tel && !m.delivered).map(wire);
  if (pending.length) io.to('tel:' + tel).emit('chat-message-received', pending);
}

function readBody(req) {
  return new Promise((resolve) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
  });
}

function send(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

async function handle(req, res) {
  const url = new URL(req.url, 'http://localhost'); // the request line may hold an absolute URL
  if (req.method === 'POST' && url.pathname === '/push') {
    let body;
    try { body = JSON.parse(await readBody(req)); } catch (e) { return send(res, 400, 'text/plain', 'bad json'); }
    if (!body.tel || !body.content) return send(res, 400, 'text/plain', 'tel and content required');
    const msg = store(String(body.tel), 'server', body.content);
    io.to('tel:' + msg.tel).emit('chat-message-received', [wire(msg)]);
    return send(res, 200, 'application/json', JSON.stringify({ mid: msg.mid, timestamp: msg.timestamp }));
  }
  if (req.method === 'POST' && url.pathname === '/users/add-channel') {
    let body;
    try { body = JSON.parse(await readBody(req)); } catch (e) { return send(res, 400, 'text/plain', 'bad json'); }
    if (!body.tel || !body.id) return send(res, 400, 'text/plain', 'tel and id required');
    if (!channels.has(body.tel)) channels.set(body.tel, new Map());
    channels.get(body.tel).set(String(body.id), body.name || '');
    return send(res, 200, 'application/json', JSON.stringify({ status: 'ok' }));
  }
  if (req.method === 'GET' && url.pathname === '/GetUserInfo.ashx') {
    const booked = channels.get(url.searchParams.get('handphone') || '') || new Map();
    const produce = [...booked].map(([id, name]) => ({ id, name }));
    return send(res, 200, 'application/json', JSON.stringify({ handphone: url.searchParams.get('handphone'), produce }));
  }
  if (req.method === 'POST' && url.pathname === '/push.xml') {
    try { upgradeVersion = String(JSON.parse(await readBody(req)).version); } catch (e) { return send(res, 400, 'text/plain', 'bad json'); }
    return send(res, 200, 'application/json', JSON.stringify({ version: upgradeVersion }));
  }
  if (req.method === 'GET' && url.pathname === '/push.xml') {
    const apk = 'http://127.0.0.1:' + port + '/app.apk';
    return send(res, 200, 'text/xml', '<?xml version="1.0" encoding="utf-8"?>\n<update><version>' + upgradeVersion + '</version><url>' + apk + '</url></update>\n');
  }
  if (req.method === 'GET' && (url.pathname === '/app.apk' || url.pathname.endsWith('/android.apk'))) {
    const range = /bytes=(\d+)-(\d*)/.exec(req.headers.range || '');
    if (!range) {
      res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': APK.length });
      return res.end(APK);
    }
    const start = Number(range[1]);
    const end = Math.min(range[2] ? Number(range[2]) : APK.length - 1, APK.length - 1);
    res.writeHead(206, { 'Content-Type': 'application/octet-stream', 'Content-Length': end - start + 1,
      'Content-Range': 'bytes ' + start + '-' + end + '/' + APK.length });
    return res.end(APK.subarray(start, end + 1));
  }
  if (req.method === 'GET' && url.pathname === '/about.htm') {
    return send(res, 200, 'text/html; charset=utf-8', '<html><body><h1>CoberIM</h1><p>Product messages pushed to your phone.</p></body></html>');
  }
  send(res, 404, 'text/plain', 'not found');
}

const server = http.createServer((req, res) => { handle(req, res).catch((e) => send(res, 500, 'text/plain', String(e))); });
const io = new Server(server);

io.on('connection', (socket) => {
  socket.on('authentication', (auth) => {
    const tel = auth && auth.tel ? String(auth.tel) : '';
    const uuid = auth && auth.device ? String(auth.device.uuid) : '';
    if (!tel) return socket.emit('authentication-result', { authed: false, changeDevice: false });
    const bound = bindings.get(tel);
    if (bound !== undefined && bound !== uuid && !auth.changeDevice) {
      return socket.emit('authentication-result', { authed: false, changeDevice: true, user: { tel } });
    }
    if (bound !== undefined && bound !== uuid) {
      for (const s of io.sockets.sockets.values()) {
        if (s.data.tel === tel && s.data.uuid === bound) {
          s.emit('user-logged-in-from-other-device', { tel });
          s.leave('tel:' + tel);
          s.data.tel = undefined;
        }
      }
    }
    bindings.set(tel, uuid);
    if (socket.data.tel && socket.data.tel !== tel) socket.leave('tel:' + socket.data.tel);
    socket.data.tel = tel;
    socket.data.uuid = uuid;
    socket.join('tel:' + tel);
    socket.emit('authentication-result', { authed: true, changeDevice: false, user: { tel } });
    deliverPending(tel);
  });

  socket.on('chat-message-did-received', (ack) => {
    const ids = new Set(((ack && ack.ids) || []).map(String));
    for (const m of messages) if (ids.has(m.mid) && m.tel === socket.data.tel) m.delivered = true;
  });

  socket.on('chat-message', (msg) => {
    if (!socket.data.tel || !msg) return;
    const stored = store(String(msg.tel || socket.data.tel), socket.data.tel, msg.content || {});
    socket.emit('chat-message-delivered', { mid: stored.mid, tel: stored.tel, timestamp: stored.timestamp });
    io.to('tel:' + stored.tel).emit('chat-message-received', [wire(stored)]);
  });

  socket.on('chat-history', (query) => {
    if (!socket.data.tel) return;
    const page = Math.max(1, Number((query && query.pageIndex) || 1));
    const own = messages.filter((m) => m.tel === socket.data.tel || m.from === socket.data.tel).reverse();
    socket.emit('chat-history-delivered', { messages: own.slice((page - 1) * 20, page * 20).map(wire) });
  });
});

server.listen(port, () => console.log('push server stand-in listening on ' + port));
