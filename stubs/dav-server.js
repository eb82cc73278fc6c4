// Stand-in for the maker's WebDAV storage, written from the app's callers (the share URLs of the
// share list, HPWebDavFileSystem, HPFileBrowser.getVideoUrl, sharelib/ConsoleActivity). The
// WebDAV protocol is the webdav-server package; this file only configures it.
//
//   http://127.0.0.1:$DAV_PORT/<user>/<share>/...  folder target/dav/<user>/<share>/ of users.json;
//       Basic auth, a user may use his own shares and those shared with him.
//   http://127.0.0.1:$DAV_PORT/dav/...             folder target/dav/dav/, any signed-in user.
//   GET <file>?transcode=true                      302 to the same file without the query (the
//       maker's video transcoding; here the file is streamed as it is).
//   $DAV_ROOT_PORT (or the first argument), optional: a second listen port, same content.
//
// Share folders are created at start and, when new, seeded with a few small files.
'use strict';

const fs = require('fs');
const http = require('http');
const path = require('path');
const { v2: webdav } = require('webdav-server');
const store = require('./store');

const PORT = Number(process.env.DAV_PORT || 18080);
const ROOT_PORT = Number(process.env.DAV_ROOT_PORT || process.argv[2] || 0);

// A 4x4 red PNG.
const PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mO4YGAARwzEcQD4QxMBRulGlAAAAABJRU5ErkJggg==', 'base64');
// Three silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each).
const MP3 = Buffer.concat([0, 1, 2].map(() => Buffer.concat([Buffer.from([0xff, 0xfb, 0x90, 0x00]), Buffer.alloc(413)])));
// An MP4 file type box only.
const MP4 = Buffer.concat([Buffer.from([0, 0, 0, 24]), Buffer.from('ftypisom'), Buffer.from([0, 0, 2, 0]), Buffer.from('isomiso2')]);

function seed(dir, files) {
    if (fs.existsSync(dir)) return;
    fs.mkdirSync(dir, { recursive: true });
    for (const name in files) fs.writeFileSync(path.join(dir, name), files[name]);
}

const data = store.load();
for (const u of data.users) {
    for (const s of u.shares) {
        seed(store.shareDir(u.email, s.name), {
            'readme.txt': 'Share ' + s.name + ' of ' + u.email + '.\n',
            'picture.png': PNG,
            'song.mp3': MP3,
            'clip.mp4': MP4
        });
    }
}
seed(path.join(store.DAV_DIR, store.DAV_ROOT), { 'readme.txt': 'WebDAV root.\n' });

const authentication = {
    askForAuthentication() {
        return { 'WWW-Authenticate': 'Basic realm="stub-dav"' };
    },
    getUser(ctx, callback) {
        const u = store.authenticate(store.load(), ctx.request);
        if (u) callback(null, { uid: u.email, username: u.email });
        else callback(webdav.Errors.BadAuthentication, { uid: '', username: '', isDefaultUser: true });
    }
};

class SharePrivileges extends webdav.PrivilegeManager {
    _can(fullPath, user, resource, privilege, callback) {
        callback(null, !!user && !user.isDefaultUser && store.mayUse(store.load(), user.username, fullPath.paths));
    }
}

const server = new webdav.WebDAVServer({
    requireAuthentification: true,
    httpAuthentication: authentication,
    privilegeManager: new SharePrivileges(),
    rootFileSystem: new webdav.PhysicalFileSystem(store.DAV_DIR)
});

function handle(req, res) {
    const url = new URL(req.url, 'http://' + req.headers.host);
    if (req.method === 'GET' && url.searchParams.get('transcode') === 'true') {
        const segments = url.pathname.split('/').filter((s) => s).map(decodeURIComponent);
        const data = store.load();
        const user = store.authenticate(data, req);
        if (!user || !store.mayUse(data, user.email, segments)) {
            res.writeHead(401, { 'WWW-Authenticate': 'Basic realm="stub-dav"' });
            res.end();
            return;
        }
        res.writeHead(302, { Location: 'http://' + req.headers.host + url.pathname });
        res.end();
        return;
    }
    server.executeRequest(req, res);
}

for (const port of ROOT_PORT ? [PORT, ROOT_PORT] : [PORT]) {
    http.createServer(handle).listen(port, '127.0.0.1', () => {
        console.log('stub WebDAV server on http://127.0.0.1:' + port + '/, files in ' + store.DAV_DIR);
    });
}
