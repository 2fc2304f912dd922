// Attaches the page's listeners (the policy blocks inline scripts) and calls the WorkyNative bridge.
const $ = id => document.getElementById(id);

// Field calls this with a recognition result after WorkyNative.dictate(id).
window.dictated = (id, text) => { $(id).value = text; };

document.querySelectorAll('[data-dictate]').forEach(b =>
  b.addEventListener('click', () => WorkyNative.dictate(b.dataset.dictate)));
document.querySelectorAll('[data-promote]').forEach(b =>
  b.addEventListener('click', () => WorkyNative.promote(b.dataset.promote, $('post').value)));
$('copy').addEventListener('click', () => WorkyNative.copy($('post').value));
$('kakao').addEventListener('click', () => WorkyNative.kakao($('post').value));
$('print').addEventListener('click', () => WorkyNative.print());

$('save').addEventListener('click', () => {
  const ids = ['askWorky', 'line', 'say'];
  const quote = v => '"' + v.replace(/"/g, '""') + '"';
  const csv = ids.map(quote).join(',') + '\r\n' + ids.map(id => quote($(id).value)).join(',') + '\r\n';
  WorkyNative.save('worky-quote.csv', 'text/csv', csv);
});

// Draws the post on a canvas and hands its JPEG over as plain base64, without the data: prefix.
$('poster').addEventListener('click', () => {
  const canvas = document.createElement('canvas');
  canvas.width = 1080;
  canvas.height = 1080;
  const g = canvas.getContext('2d');
  g.fillStyle = '#ffffff';
  g.fillRect(0, 0, canvas.width, canvas.height);
  g.fillStyle = '#222222';
  g.font = '48px sans-serif';
  $('post').value.split('\n').forEach((line, i) => g.fillText(line, 60, 120 + i * 64));
  WorkyNative.poster(canvas.toDataURL('image/jpeg', 0.9).split(',')[1]);
});

$('photo').addEventListener('change', e => {
  const file = e.target.files[0];
  if (file) $('picked').src = URL.createObjectURL(file);
});

const links = () => {
  const phone = $('phone').value.trim();
  $('call').href = 'tel:' + phone;
  $('text').href = 'sms:' + phone;
  $('map').href = 'https://map.naver.com/p/search/' + encodeURIComponent($('place').value.trim());
};
$('phone').addEventListener('input', links);
$('place').addEventListener('input', links);
