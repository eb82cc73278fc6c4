// Stand-in for the maker's backend, written from the app's callers (rpc/HPXMLRPC, CreateUser,
// rpc/ShareListRPCHandler, rpc/HPSubscriptionApi, rpc/SubscriptionApiHandler, HPSharingApi,
// HPSharingApiCall, HPSharingApiHandler). Plain Node http on 127.0.0.1:$BACKEND_PORT (18081);
// data in the users.json copy of store.js. Wrong or missing credentials answer 403, which the
// app reads as invalid credentials.
//
//   GET  /configuration/WebDavShares          url.sharelist: the user's own shares and those shared
//                                             with him, with their URLs on the WebDAV stand-in.
//   POST /SignUp/ApplePhoneUserExists         url.usercheck: UserAlreadyExists, InvalidEmailAddress
//                                             or UserAvailable.
//   POST /SignUp/ApplePhoneSignUp             url.registration: adds the user (no shares) and
//                                             answers RegistrationSuccess, or the errors above.
//   GET  /Subscription/GetSubscriptionInfo    url.subscription (+ /GetSubscriptionInfo): UNPAID (no
//                                             paying subscriber, no playlist, no video streaming,
//                                             ads on) unless the user was set paid.
//   POST /Sharing/Share/                      url.shareingapi: records a link to a file or folder of
//                                             one of the sender's own shares.
//
// Test-only call (never made by the app):
//   POST /test/paid?user=<e-mail>[&paid=false]   sets (or clears) the user's paid flag.
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');
const store = require('./store');

const PORT = Number(process.env.BACKEND_PORT || 18081);
const DAV_URL = process.env.DAV_URL || 'http://127.0.0.1:' + (process.env.DAV_PORT || 18080);

function esc(s) {
    return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
}

function unesc(s) {
    return s.replace(/&#x([0-9a-f]+);/gi, (m, h) => String.fromCodePoint(parseInt(h, 16)))
        .replace(/&#(\d+);/g, (m, d) => String.fromCodePoint(parseInt(d, 10)))
        .replace(/&lt;/g, '<').replace(/&gt;/g, '>').replace(/&quot;/g, '"').replace(/&apos;/g, "'")
        .replace(/&amp;/g, '&');
}

// Text of the first <name> element of a request body, or null.
function field(xml, name) {
    const m = new RegExp('<' + name + '>([\\s\\S]*?)</' + name + '>').exec(xml);
    return m ? unesc(m[1]) : null;
}

// Each value on its own element, no spaces in the text: the app's parsers do not trim.
function xml(root, values) {
    let body = '<?xml version="1.0" encoding="utf-8"?>\n<' + root + '>\n';
    for (const [k, v] of values) body += '  <' + k + '>' + esc(v) + '</' + k + '>\n';
    return body + '</' + root + '>\n';
}

function send(res, status, body) {
    res.writeHead(status, body ? { 'Content-Type': 'text/xml; charset=utf-8' } : {});
    res.end(body || '');
}

function shareList(req, res, data, user) {
    const shares = store.visibleShares(data, user.email);
    let body = '<?xml version="1.0" encoding="utf-8"?>\n<shares>\n';
    body += '  <agentinstalled>' + shares.some((s) => s.own) + '</agentinstalled>\n';
    for (const s of shares) {
        body += '  <usershare><name>' + esc(s.name) + '</name><url>' + esc(store.shareUrl(DAV_URL, s.owner, s.name)) +
            '</url><owner>' + s.own + '</owner></usershare>\n';
    }
    send(res, 200, body + '</shares>\n');
}

function signUp(req, res, data, body, register) {
    const email = (field(body, 'Email') || '').trim();
    const password = field(body, 'Password') || '';
    let result;
    if (!/^[^@\s<>]+@[^@\s<>]+\.[a-z]{2,}$/i.test(email)) {
        result = 'InvalidEmailAddress';
    } else if (store.findUser(data, email)) {
        result = 'UserAlreadyExists';
    } else if (register) {
        data.users.push({ email: email, password: password, paid: false, shares: [] });
        store.save(data);
        result = 'RegistrationSuccess';
    } else {
        result = 'UserAvailable';
    }
    send(res, 200, xml('ApplePhoneSignUpResult', [['Result', result]]));
}

function subscription(req, res, data, user) {
    const day = 24 * 3600 * 1000;
    const date = (t) => new Date(t).toISOString().replace(/\.\d+Z$/, 'Z');
    const paid = !!user.paid;
    send(res, 200, xml('SubscriptionInfo', [
        ['ShouldUpgrade', !paid],
        ['IsPayingSubscriber', paid],
        ['SubscriptionExpiryDate', date(paid ? Date.now() + 365 * day : Date.now())],
        ['DaysRemaining', paid ? 365 : 0],
        ['OnTheGoPlaylist', paid],
        ['VideoStreaming', paid],
        ['HasAds', !paid]
    ]));
}

function share(req, res, data, user, body) {
    const answer = (code, text, id, short) => send(res, 200, xml('SharingResult', [
        ['ErrorCode', code],
        ['ErrorString', text],
        ['SharedLink', id ? 'share/' + id : ''],
        ['ShortLink', short ? req.headers.host + '/s/' + id : ''],
        ['DavPrefix', id ? '/share/' + id : '']
    ]));
    const shareName = field(body, 'sharename');
    const filePath = field(body, 'path') || '/';
    if (!user.shares.some((s) => s.name === shareName)) {
        return answer(1, 'Share ' + shareName + ' is not yours');
    }
    const dir = store.shareDir(user.email, shareName);
    const target = path.join(dir, filePath);
    if ((target !== dir && !target.startsWith(dir + path.sep)) || !fs.existsSync(target)) {
        return answer(2, 'No ' + filePath + ' in share ' + shareName);
    }
    const id = crypto.randomBytes(5).toString('hex').toUpperCase();
    data.links.push({
        id: id,
        owner: user.email,
        share: shareName,
        path: filePath,
        type: field(body, 'type'),
        needlogin: field(body, 'needlogin'),
        people: field(body, 'people'),
        created: new Date().toISOString()
    });
    store.save(data);
    answer(0, '', id, field(body, 'needshort') === 'yes');
}

function setPaid(req, res, data, url) {
    const user = store.findUser(data, url.searchParams.get('user') || '');
    if (!user) return send(res, 404);
    user.paid = url.searchParams.get('paid') !== 'false';
    store.save(data);
    send(res, 200, xml('Paid', [['User', user.email], ['Paid', user.paid]]));
}

function handle(req, res, body) {
    const url = new URL(req.url, 'http://' + req.headers.host);
    const route = req.method + ' ' + url.pathname.replace(/\/+$/, '');
    const data = store.load();
    if (route === 'POST /SignUp/ApplePhoneUserExists') return signUp(req, res, data, body, false);
    if (route === 'POST /SignUp/ApplePhoneSignUp') return signUp(req, res, data, body, true);
    if (route === 'POST /test/paid') return setPaid(req, res, data, url);
    const authed = ['GET /configuration/WebDavShares', 'GET /Subscription/GetSubscriptionInfo', 'POST /Sharing/Share'];
    if (!authed.includes(route)) return send(res, 404);
    const user = store.authenticate(data, req);
    if (!user) return send(res, 403);
    if (route === authed[0]) return shareList(req, res, data, user);
    if (route === authed[1]) return subscription(req, res, data, user);
    share(req, res, data, user, body);
}

http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    // The app's XML is ISO-8859-1 or UTF-8, as its Content-type says.
    const utf8 = /charset=utf-8/i.test(req.headers['content-type'] || '');
    req.on('end', () => handle(req, res, Buffer.concat(chunks).toString(utf8 ? 'utf8' : 'latin1')));
}).listen(PORT, '127.0.0.1', () => {
    console.log('stub backend on http://127.0.0.1:' + PORT + '/, WebDAV at ' + DAV_URL);
});
