// Stand-in for the maker's user store, written from the app's callers: reads and writes the one
// data file of the stub servers (users, passwords, subscription flag, shares, shared links) and
// checks Basic credentials and share access for both servers.
'use strict';

const fs = require('fs');
const path = require('path');

const TARGET = path.join(__dirname, '..', 'target');
const USERS_FILE = process.env.STUB_USERS_FILE || path.join(TARGET, 'stub-data', 'users.json');
const DAV_DIR = process.env.STUB_DAV_DIR || path.join(TARGET, 'dav');
// The WebDAV root that any signed-in user may use (ConsoleActivity lists <host>/dav/).
const DAV_ROOT = 'dav';

function load() {
    return JSON.parse(fs.readFileSync(USERS_FILE, 'utf8'));
}

// Written whole through a rename, so the other server never reads half a file.
function save(data) {
    const tmp = USERS_FILE + '.' + process.pid + '.tmp';
    fs.writeFileSync(tmp, JSON.stringify(data, null, 2) + '\n');
    fs.renameSync(tmp, USERS_FILE);
}

function findUser(data, email) {
    const e = String(email).toLowerCase();
    return data.users.find((u) => u.email.toLowerCase() === e) || null;
}

// The user whose e-mail and password match the request's Basic credentials, or null.
function authenticate(data, req) {
    const m = /^Basic\s+(\S+)\s*$/i.exec(req.headers.authorization || '');
    if (!m) return null;
    const s = Buffer.from(m[1], 'base64').toString('utf8');
    const i = s.indexOf(':');
    if (i < 0) return null;
    const u = findUser(data, s.slice(0, i));
    return u && u.password === s.slice(i + 1) ? u : null;
}

// The shares a user sees: his own, then those other users share with him.
function visibleShares(data, email) {
    const me = email.toLowerCase();
    const list = [];
    for (const u of data.users) {
        const own = u.email.toLowerCase() === me;
        for (const s of u.shares) {
            if (own || s.sharedWith.some((w) => w.toLowerCase() === me)) {
                list.push({ owner: u.email, name: s.name, own: own });
            }
        }
    }
    return list;
}

function shareDir(owner, share) {
    return path.join(DAV_DIR, owner, share);
}

// URL of a share on the WebDAV server; '@' stays as it is in the path.
function shareUrl(davBase, owner, share) {
    const enc = (s) => encodeURIComponent(s).replace(/%40/g, '@');
    return davBase + '/' + enc(owner) + '/' + enc(share) + '/';
}

module.exports = {
    USERS_FILE, DAV_DIR, DAV_ROOT, load, save, findUser, authenticate, visibleShares, shareDir, shareUrl
};
