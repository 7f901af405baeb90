<?php // Stand-in for the app's board server (local tests and runs): router for `php -S`, data in SQLite.

$root = dirname(__DIR__, 2);
$data = getenv('BOARD_DATA') ?: "$root/target/board";
$path = parse_url($_SERVER['REQUEST_URI'], PHP_URL_PATH);
$p = $_POST + $_GET;

function param($name, $default = '')
{
    global $p;
    return isset($p[$name]) ? trim((string) $p[$name]) : $default;
}

function json($value, $status = 200)
{
    http_response_code($status);
    header('Content-Type: application/json; charset=UTF-8');
    echo json_encode($value, JSON_UNESCAPED_UNICODE | JSON_UNESCAPED_SLASHES);
    exit;
}

function send_file($file)
{
    if (!is_file($file)) {
        json(['error' => 'not found'], 404);
    }
    $types = ['png' => 'image/png', 'jpg' => 'image/jpeg', 'jpeg' => 'image/jpeg', 'gif' => 'image/gif', 'webp' => 'image/webp'];
    $ext = strtolower(pathinfo($file, PATHINFO_EXTENSION));
    header('Content-Type: ' . ($types[$ext] ?? 'image/png'));
    header('Content-Length: ' . filesize($file));
    readfile($file);
    exit;
}

function db()
{
    global $data;
    static $db = null;
    if ($db === null) {
        $file = "$data/board.sqlite";
        $fresh = !is_file($file);
        if ($fresh && !is_dir($data)) {
            mkdir($data, 0777, true);
        }
        $db = new PDO("sqlite:$file", null, null, [PDO::ATTR_ERRMODE => PDO::ERRMODE_EXCEPTION,
            PDO::ATTR_DEFAULT_FETCH_MODE => PDO::FETCH_ASSOC]);
        if ($fresh) {
            $db->exec(file_get_contents(__DIR__ . '/schema.sql'));
            $db->exec(file_get_contents(__DIR__ . '/seed.sql'));
        }
    }
    return $db;
}

function rows($sql, $args = [])
{
    $st = db()->prepare($sql);
    $st->execute($args);
    return $st->fetchAll();
}

function run($sql, $args = [])
{
    $st = db()->prepare($sql);
    $st->execute($args);
    return $st->rowCount();
}

function now()
{
    return date('Y-m-d H:i');
}

// Saves the optional multipart file field "img" under <data>/upload/; returns its stored path or "".
function save_upload()
{
    global $data;
    $f = $_FILES['img'] ?? null;
    if (!$f || $f['error'] !== UPLOAD_ERR_OK || !is_uploaded_file($f['tmp_name'])) {
        return '';
    }
    $ext = strtolower(pathinfo($f['name'], PATHINFO_EXTENSION));
    if (!in_array($ext, ['png', 'jpg', 'jpeg', 'gif', 'webp'], true)) {
        $ext = 'png';
    }
    if (!is_dir("$data/upload")) {
        mkdir("$data/upload", 0777, true);
    }
    $name = bin2hex(random_bytes(8)) . ".$ext";
    move_uploaded_file($f['tmp_name'], "$data/upload/$name");
    return "upload/$name";
}

function detail($type, $index, $device)
{
    $post = rows('SELECT img, title, content, like_count, re_count, share_count FROM post WHERE idx = ? AND type = ?',
        [$index, $type]);
    if (!$post) {
        json(new stdClass(), 404);
    }
    $liked = rows('SELECT 1 FROM likes WHERE post_idx = ? AND device_id = ?', [$index, $device]);
    json($post[0] + ['like_yn' => $liked ? 1 : 0]);
}

function re_list($index)
{
    json(['List' => rows('SELECT r.re_index, r.writer AS re_writer, r.content AS re_content, r.creation AS re_creation,
        (SELECT COUNT(*) FROM re_reply rr WHERE rr.re_index = r.re_index) AS re_re_count, r.img AS re_img
        FROM reply r WHERE r.post_idx = ? ORDER BY r.re_index DESC', [$index])]);
}

function re_re_list($index, $re_index)
{
    json(['List' => rows('SELECT rr.writer AS re_re_writer, rr.content AS re_re_content, rr.creation AS re_re_creation,
        rr.img AS re_re_img FROM re_reply rr JOIN reply r ON r.re_index = rr.re_index
        WHERE rr.re_index = ? AND r.post_idx = ? ORDER BY rr.id', [$re_index, $index])]);
}

function post_exists($type, $index)
{
    if (!rows('SELECT 1 FROM post WHERE idx = ? AND type = ?', [$index, $type])) {
        json(['error' => 'no such post'], 404);
    }
}

if (preg_match('#^/ixvavan/(img|upload)/([A-Za-z0-9._-]+)$#', $path, $m) && $m[2][0] !== '.') {
    send_file($m[1] === 'img' ? __DIR__ . "/img/$m[2]" : "$data/upload/$m[2]");
}
if (!preg_match('#^/ixvavan/app/([a-z_]+)\.php$#', $path, $m)) {
    json(['error' => 'not found'], 404);
}

$type = param('type');
$index = (int) param('index', param('board_index'));
$device = param('device_id');

switch ($m[1]) {
    case 'list':
        $page = max(1, (int) param('page', '1'));
        $order = param('sort') === '2' ? 'like_count DESC, idx DESC' : 'idx DESC';
        json(['List' => rows("SELECT idx AS \"index\", title, img, creation, like_count, re_count, share_count
            FROM post WHERE type = ? ORDER BY $order LIMIT 10 OFFSET ?", [$type, ($page - 1) * 10])]);

    case 'list_detail':
        detail($type, $index, $device);

    case 'like_click':
        post_exists($type, $index);
        if (param('like_yn') === 'Y') {
            $changed = run('INSERT OR IGNORE INTO likes (post_idx, device_id) VALUES (?, ?)', [$index, $device]);
            run('UPDATE post SET like_count = like_count + ? WHERE idx = ?', [$changed, $index]);
        } else {
            $changed = run('DELETE FROM likes WHERE post_idx = ? AND device_id = ?', [$index, $device]);
            run('UPDATE post SET like_count = MAX(0, like_count - ?) WHERE idx = ?', [$changed, $index]);
        }
        detail($type, $index, $device);

    case 'share_send':
        post_exists($type, $index);
        run('UPDATE post SET share_count = share_count + 1 WHERE idx = ?', [$index]);
        json(['result' => 'ok']);

    case 're_list':
        re_list($index);

    case 're_send':
        post_exists($type, $index);
        run('INSERT INTO reply (post_idx, writer, content, img, creation) VALUES (?, ?, ?, ?, ?)',
            [$index, param('re_writer'), param('re_content'), save_upload(), now()]);
        run('UPDATE post SET re_count = re_count + 1 WHERE idx = ?', [$index]);
        re_list($index);

    case 're_re_list':
        re_re_list($index, (int) param('re_index'));

    case 're_re_send':
        $re_index = (int) param('re_index');
        if (!rows('SELECT 1 FROM reply WHERE re_index = ? AND post_idx = ?', [$re_index, $index])) {
            json(['error' => 'no such reply'], 404);
        }
        run('INSERT INTO re_reply (re_index, writer, content, img, creation) VALUES (?, ?, ?, ?, ?)',
            [$re_index, param('re_writer'), param('re_content'), save_upload(), now()]);
        re_re_list($index, $re_index);

    case 'notice_list':
        json(['List' => rows('SELECT title, content, creation FROM notice ORDER BY creation DESC, id DESC')]);

    case 'recommend_app_list':
        json(['List' => rows('SELECT icon AS app_icon, title AS app_title, subtitle AS app_subtitle, url AS app_url
            FROM recommend_app ORDER BY id')]);

    case 'noview_count':
        $count = [];
        foreach (['word' => 'W', 'divide' => 'D', 'prayer' => 'P'] as $key => $board) {
            $count[$key] = (int) rows('SELECT COUNT(*) AS n FROM post WHERE type = ? AND idx > ?',
                [$board, (int) param($key, '0')])[0]['n'];
        }
        json($count);

    case 'push_set':
        run('INSERT INTO device (device_id, push_yn, push_id, package, updated) VALUES (?, ?, ?, ?, ?)
            ON CONFLICT (device_id) DO UPDATE SET push_yn = excluded.push_yn, push_id = excluded.push_id,
            package = excluded.package, updated = excluded.updated',
            [$device, param('push_yn'), param('push_id'), param('package'), now()]);
        $ad = rows("SELECT value FROM setting WHERE name = 'ad_percent'");
        json(['ad_percent' => (int) ($ad[0]['value'] ?? 0)]);
}
json(['error' => 'not found'], 404);
