// Stand-in for the maker's WebDAV storage, written from the app's callers (the share URLs of the
// share list, HPWebDavFileSystem, HPFileBrowser.getVideoUrl, sharelib/ConsoleActivity). The
// WebDAV protocol is Debian's Apache with mod_dav; this script only writes its configuration,
// its password file and the share folders, from users.json. start.sh then runs Apache.
//
//   http://127.0.0.1:$DAV_PORT/<user>/<share>/...  folder target/dav/<user>/<share>/ of users.json;
//       Basic auth, a user may use his own shares and those shared with him.
//   http://127.0.0.1:$DAV_PORT/dav/...             folder target/dav/dav/, any signed-in user.
//   GET <file>?transcode=true                      302 to the same file without the query (the
//       maker's video transcoding; here the file is streamed as it is).
//   <file>.slow.mp3                                served at 64 KiB/s (a slow network, for the
//       tests that act while a song is still downloading).
//   $DAV_ROOT_PORT, optional: a second listen port, same content.
//
// Share folders are created and seeded with a few small files.
'use strict';

const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const store = require('./store');

const PORT = Number(process.env.DAV_PORT || 18080);
const ROOT_PORT = Number(process.env.DAV_ROOT_PORT || 0);
const CONF_DIR = path.dirname(store.USERS_FILE);

// A 4x4 red PNG.
const PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mO4YGAARwzEcQD4QxMBRulGlAAAAABJRU5ErkJggg==', 'base64');
// Three silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each).
const MP3 = Buffer.concat([0, 1, 2].map(() => Buffer.concat([Buffer.from([0xff, 0xfb, 0x90, 0x00]), Buffer.alloc(413)])));
// An MP4 file type box only.
const MP4 = Buffer.concat([Buffer.from([0, 0, 0, 24]), Buffer.from('ftypisom'), Buffer.from([0, 0, 2, 0]), Buffer.from('isomiso2')]);

function seed(dir, files) {
    fs.mkdirSync(dir, { recursive: true });
    for (const name in files) fs.writeFileSync(path.join(dir, name), files[name]);
}

const data = store.load();
const dirs = [];
for (const u of data.users) {
    for (const s of u.shares) {
        seed(store.shareDir(u.email, s.name), {
            'readme.txt': 'Share ' + s.name + ' of ' + u.email + '.\n',
            'picture.png': PNG,
            'song.mp3': MP3,
            'clip.mp4': MP4
        });
        dirs.push('<Directory "' + store.shareDir(u.email, s.name) + '">\n    Require user ' +
            [u.email].concat(s.sharedWith).join(' ') + '\n</Directory>');
    }
}
seed(path.join(store.DAV_DIR, store.DAV_ROOT), { 'readme.txt': 'WebDAV root.\n' });

const sha = (p) => '{SHA}' + crypto.createHash('sha1').update(p).digest('base64');
fs.writeFileSync(path.join(CONF_DIR, 'htpasswd'), data.users.map((u) => u.email + ':' + sha(u.password) + '\n').join(''));

const modules = ['mpm_event', 'authn_core', 'authn_file', 'auth_basic', 'authz_core', 'authz_user', 'dav', 'dav_fs',
    'rewrite', 'mime'];
fs.writeFileSync(path.join(CONF_DIR, 'apache.conf'), [
    modules.map((m) => 'LoadModule ' + m + '_module /usr/lib/apache2/modules/mod_' + m + '.so').join('\n'),
    (ROOT_PORT ? [PORT, ROOT_PORT] : [PORT]).map((p) => 'Listen 127.0.0.1:' + p).join('\n'),
    'ServerName 127.0.0.1',
    'User www-data',
    'Group www-data',
    'PidFile "' + CONF_DIR + '/apache.pid"',
    'ErrorLog "' + CONF_DIR + '/apache-error.log"',
    'TypesConfig /etc/mime.types',
    'DavLockDB "' + CONF_DIR + '/lock/davlock"',
    'DocumentRoot "' + store.DAV_DIR + '"',
    'RewriteEngine On',
    'RewriteCond %{QUERY_STRING} (^|&)transcode=true(&|$)',
    'RewriteRule ^ %{REQUEST_URI}? [R=302,L]',
    'LoadModule ratelimit_module /usr/lib/apache2/modules/mod_ratelimit.so',
    'LoadModule env_module /usr/lib/apache2/modules/mod_env.so',
    '<LocationMatch "\\.slow\\.mp3$">\n    SetOutputFilter RATE_LIMIT\n    SetEnv rate-limit 64\n</LocationMatch>',
    '<Directory "' + store.DAV_DIR + '">\n    Dav On\n    AuthType Basic\n    AuthName "stub-dav"\n' +
        '    AuthUserFile "' + CONF_DIR + '/htpasswd"\n    Require all denied\n</Directory>',
    '<Directory "' + path.join(store.DAV_DIR, store.DAV_ROOT) + '">\n    Require valid-user\n</Directory>'
].concat(dirs).join('\n') + '\n');
fs.mkdirSync(path.join(CONF_DIR, 'lock'), { recursive: true });
