// Stand-in for the GMS SDK's two servers, for the tests and the example: the API server
// (GET /config?appId=) and the socket.io "tavern" server. Not the real service: all state is in
// memory in this one process, kept per app id.
// Usage: node stubs/server.js [--port N] [--token-ttl-ms N] [--tavern-servers url,url]
const http = require('http');
const url = require('url');

const opts = { port: 3000, tokenTtlMs: 24 * 3600 * 1000, tavernServers: null };
for (let i = 2; i < process.argv.length; i += 2) {
  const value = process.argv[i + 1];
  if (process.argv[i] === '--port') opts.port = Number(value);
  else if (process.argv[i] === '--token-ttl-ms') opts.tokenTtlMs = Number(value);
  else if (process.argv[i] === '--tavern-servers') opts.tavernServers = value.split(',');
}

const DELETED = '!!&@#DELETED#@&!!';
const ONLINE = 0;
const OFFLINE = 2;
const NOT_FOUND = 6;
const ID = /^[a-zA-Z0-9!#$%&()+\-:,;<=>?@^_{}|~]{1,64}$/;

const server = http.createServer((req, res) => {
  const u = url.parse(req.url, true);
  if (req.method === 'GET' && u.pathname === '/config') {
    const own = `http://127.0.0.1:${server.address().port}`;
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({ data: { tavernServers: opts.tavernServers || [own] } }));
    return;
  }
  res.writeHead(404);
  res.end();
});
const io = require('socket.io')(server, { transports: ['websocket'] });

const apps = new Map();
function appState(appId) {
  if (!apps.has(appId)) {
    // sessions: uid -> session; channels: id -> {members, attributes}; userAttributes: uid -> {};
    // offline: uid -> stored peer messages
    apps.set(appId, { sessions: new Map(), channels: new Map(), userAttributes: new Map(), offline: new Map() });
  }
  return apps.get(appId);
}

function channelState(app, channelId) {
  if (!app.channels.has(channelId)) app.channels.set(channelId, { members: new Set(), attributes: {} });
  return app.channels.get(channelId);
}

class ClientError extends Error {
  constructor(code, message) {
    super(message);
    this.code = code;
  }
}

function refuse(socket, reason) {
  socket.emit('disconnectReason', reason);
  socket.disconnect(true);
}

function checkToken(query) {
  if (!query.roomId) return { reason: 'invalidAppid' };
  let token;
  try {
    token = JSON.parse(query.token);
  } catch (e) {
    return { reason: 'invalidArgs' };
  }
  if (typeof token.userId !== 'string' || !ID.test(token.userId)) return { reason: 'invalidArgs' };
  if (!token.token) return { reason: 'tokenInvalid' };
  const expiresAt = Number(token.timestamp) + opts.tokenTtlMs;
  if (!(expiresAt >= Date.now())) return { reason: 'tokenExpired' };
  return { uid: token.userId, expiresAt };
}

function sendToUser(app, uid, event, payload) {
  const session = app.sessions.get(uid);
  if (session) session.socket.emit(event, payload);
}

function broadcastChannel(app, channelId, event, payload, except) {
  for (const member of channelState(app, channelId).members) {
    if (member !== except) sendToUser(app, member, event, payload);
  }
}

function sendMemberCount(app, channelId) {
  const count = channelState(app, channelId).members.size;
  broadcastChannel(app, channelId, 'ChannelMemberCount', { counts: { [channelId]: count } });
}

function leaveChannel(app, channelId, uid, reason) {
  const channel = channelState(app, channelId);
  if (!channel.members.delete(uid)) return;
  broadcastChannel(app, channelId, 'MemberLeft', { channelId, userId: uid, reason });
  sendMemberCount(app, channelId);
}

function notifyPresence(app, uid, state) {
  for (const session of app.sessions.values()) {
    if (session.followOnline.has(uid)) session.socket.emit('PeersOnlineStatusChanged', { status: { [uid]: state } });
  }
}

function notifyAttributes(app, uid, changed) {
  if (Object.keys(changed).length === 0) return;
  for (const session of app.sessions.values()) {
    if (session.followAttributes.has(uid)) {
      session.socket.emit('PeersUserAttributesChanged', { attributes: { [uid]: { attributes: changed } } });
    }
  }
}

function pick(attributes, keys) {
  const picked = {};
  for (const key of keys || []) if (key in attributes) picked[key] = attributes[key];
  return picked;
}

function setUserAttributes(app, uid, next) {
  const previous = app.userAttributes.get(uid) || {};
  const changed = {};
  for (const key of Object.keys(previous)) if (!(key in next)) changed[key] = DELETED;
  for (const key of Object.keys(next)) if (previous[key] !== next[key]) changed[key] = next[key];
  app.userAttributes.set(uid, next);
  notifyAttributes(app, uid, changed);
}

function changeChannelAttributes(app, data, change) {
  const channel = channelState(app, data.channelId);
  channel.attributes = change(channel.attributes);
  if (data.option && data.option.notify) {
    broadcastChannel(app, data.channelId, 'ChannelAttributesUpdated', { channelId: data.channelId, attributes: channel.attributes });
  }
  return {};
}

function peersAttributes(app, userIds, keys) {
  const attributes = {};
  for (const uid of userIds || []) {
    const own = app.userAttributes.get(uid);
    if (!own || Object.keys(own).length === 0) attributes[uid] = { result: NOT_FOUND };
    else attributes[uid] = { result: 0, attributes: keys ? pick(own, keys) : own };
  }
  return { attributes };
}

// Each handler takes the request and returns the ack's payload, or throws a ClientError.
const handlers = {
  join(s, data) {
    const channel = channelState(s.app, data.channelId);
    if (!channel.members.has(s.uid)) {
      channel.members.add(s.uid);
      s.channels.add(data.channelId);
      broadcastChannel(s.app, data.channelId, 'MemberJoined', { channelId: data.channelId, userId: s.uid }, s.uid);
      setImmediate(() => sendMemberCount(s.app, data.channelId));
    }
    return {};
  },
  leave(s, data) {
    s.channels.delete(data.channelId);
    leaveChannel(s.app, data.channelId, s.uid, 'quit');
    return {};
  },
  channelHeartbeat() {
    return {};
  },
  sendChannelMessage(s, data) {
    if (!channelState(s.app, data.channelId).members.has(s.uid)) throw new ClientError(3, 'not a channel member');
    const message = { from: { channelId: data.channelId, userId: s.uid }, content: data.content, serverReceivedTs: Date.now() };
    broadcastChannel(s.app, data.channelId, 'ChannelMessageReceived', message, s.uid);
    return {};
  },
  getChannelMembers(s, data) {
    return { members: [...channelState(s.app, data.channelId).members] };
  },
  getChannelMemberCount(s, data) {
    const counts = {};
    for (const id of data.channelIds || []) counts[id] = channelState(s.app, id).members.size;
    return { counts };
  },
  setChannelAttributes: (s, data) => changeChannelAttributes(s.app, data, () => ({ ...data.attributes })),
  addOrUpdateChannelAttributes: (s, data) => changeChannelAttributes(s.app, data, (old) => ({ ...old, ...data.attributes })),
  deleteChannelAttributesByKeys: (s, data) => changeChannelAttributes(s.app, data, (old) => {
    const next = { ...old };
    for (const key of data.attributeKeys || []) delete next[key];
    return next;
  }),
  clearChannelAttributes: (s, data) => changeChannelAttributes(s.app, data, () => ({})),
  getChannelAttributes(s, data) {
    return { attributes: channelState(s.app, data.channelId).attributes };
  },
  getChannelAttributesByKeys(s, data) {
    return { attributes: pick(channelState(s.app, data.channelId).attributes, data.attributeKeys) };
  },
  sendMessageToPeer(s, data) {
    const offline = !!(data.option && data.option.offline);
    const message = { fromUserId: s.uid, content: data.content, serverReceivedTs: Date.now() };
    if (s.app.sessions.has(data.targetUserId)) {
      sendToUser(s.app, data.targetUserId, 'MessageToPeerReceived', { msgs: [{ ...message, option: { offline: false } }] });
    } else if (offline) {
      if (!s.app.offline.has(data.targetUserId)) s.app.offline.set(data.targetUserId, []);
      s.app.offline.get(data.targetUserId).push({ ...message, option: { offline: true } });
    } else {
      throw new ClientError(4, 'peer is offline');
    }
    return {};
  },
  setLocalUserAttributes(s, data) {
    setUserAttributes(s.app, s.uid, { ...data.attributes });
    return {};
  },
  addOrUpdateLocalUserAttributes(s, data) {
    setUserAttributes(s.app, s.uid, { ...(s.app.userAttributes.get(s.uid) || {}), ...data.attributes });
    return {};
  },
  deleteLocalUserAttributesByKeys(s, data) {
    const next = { ...(s.app.userAttributes.get(s.uid) || {}) };
    for (const key of data.attributeKeys || []) delete next[key];
    setUserAttributes(s.app, s.uid, next);
    return {};
  },
  clearLocalUserAttributes(s) {
    setUserAttributes(s.app, s.uid, {});
    return {};
  },
  getUserAttributes(s, data) {
    return { attributes: s.app.userAttributes.get(data.userId) || {} };
  },
  getUserAttributesByKeys(s, data) {
    return { attributes: pick(s.app.userAttributes.get(data.userId) || {}, data.attributeKeys) };
  },
  getPeersUserAttributes: (s, data) => peersAttributes(s.app, data.userIds),
  getPeersUserAttributesByKeys: (s, data) => peersAttributes(s.app, data.userIds, data.attributeKeys || []),
  queryPeersOnlineStatus(s, data) {
    const status = {};
    for (const uid of data.userIds || []) status[uid] = s.app.sessions.has(uid);
    return { status };
  },
  subscribePeersOnlineStatus(s, data) {
    const status = {};
    for (const uid of data.userIds || []) {
      s.followOnline.add(uid);
      status[uid] = s.app.sessions.has(uid) ? ONLINE : OFFLINE;
    }
    setImmediate(() => s.socket.emit('PeersOnlineStatusChanged', { status }));
    return {};
  },
  unsubscribePeersOnlineStatus(s, data) {
    for (const uid of data.userIds || []) s.followOnline.delete(uid);
    return {};
  },
  subscribePeersUserAttributes(s, data) {
    for (const uid of data.userIds || []) s.followAttributes.add(uid);
    return {};
  },
  unsubscribePeersUserAttributes(s, data) {
    for (const uid of data.userIds || []) s.followAttributes.delete(uid);
    return {};
  },
  queryPeersBySubscriptionOption(s, data) {
    const followed = Number(data.option) === 1 ? s.followAttributes : s.followOnline;
    return { userIds: [...followed] };
  },
};

// Ends a session: leaves its channels, drops its attributes and follows, tells its followers.
function endSession(s) {
  if (s.app.sessions.get(s.uid) !== s) return;
  clearTimeout(s.expiryTimer);
  s.app.sessions.delete(s.uid);
  for (const channelId of s.channels) leaveChannel(s.app, channelId, s.uid, 'disconnect');
  s.app.userAttributes.delete(s.uid);
  notifyPresence(s.app, s.uid, OFFLINE);
}

io.on('connection', (socket) => {
  const query = socket.handshake.query;
  const login = checkToken(query);
  if (login.reason) {
    refuse(socket, login.reason);
    return;
  }
  const app = appState(query.roomId);
  const previous = app.sessions.get(login.uid);
  if (previous) {
    endSession(previous);
    refuse(previous.socket, 'kickOff');
  }
  const s = { app, uid: login.uid, socket, channels: new Set(), followOnline: new Set(), followAttributes: new Set() };
  app.sessions.set(s.uid, s);
  s.expiryTimer = setTimeout(() => {
    endSession(s);
    refuse(socket, 'tokenExpired');
  }, Math.min(login.expiresAt - Date.now(), 2147483647));
  for (const [event, handler] of Object.entries(handlers)) {
    socket.on(event, (data, ack) => {
      if (app.sessions.get(s.uid) !== s) return;
      let error = null;
      let payload = null;
      try {
        payload = handler(s, data || {});
      } catch (e) {
        error = { code: e.code || -1, message: e.message };
      }
      if (typeof ack === 'function') {
        if (error) ack(error);
        else ack(null, payload);
      }
    });
  }
  socket.on('disconnect', () => endSession(s));
  socket.emit('loginSuccess', { userId: s.uid });
  notifyPresence(app, s.uid, ONLINE);
  const stored = app.offline.get(s.uid);
  if (stored) {
    app.offline.delete(s.uid);
    socket.emit('MessageToPeerReceived', { msgs: stored });
  }
});

function shutdown() {
  for (const socket of Object.values(io.sockets.sockets)) refuse(socket, 'serverExit');
  server.close();
  setTimeout(() => process.exit(0), 200);
}
process.on('SIGTERM', shutdown);
process.on('SIGINT', shutdown);

server.listen(opts.port, '127.0.0.1', () => {
  console.log(`stand-in server listening on http://127.0.0.1:${server.address().port}`);
});
