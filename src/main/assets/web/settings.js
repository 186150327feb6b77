// Fills the form from GET /api/settings and saves it by POST /api/settings, under the keys that
// SettingsRepository.toJson writes; a list is a textarea with a number a line.
const form = document.getElementById('settings');
const message = document.getElementById('message');

async function load() {
  const settings = await (await fetch('/api/settings')).json();
  for (const field of form.elements) {
    if (!(field.name in settings)) continue;
    const value = settings[field.name];
    if (field.type === 'checkbox') field.checked = value;
    else field.value = Array.isArray(value) ? value.join('\n') : value;
  }
}

form.onsubmit = async event => {
  event.preventDefault();
  const settings = {};
  for (const field of form.elements) {
    if (!field.name) continue;
    if (field.type === 'checkbox') settings[field.name] = field.checked;
    else if (field.tagName === 'TEXTAREA') settings[field.name] = field.value.split('\n').map(s => s.trim()).filter(s => s);
    else settings[field.name] = field.value;
  }
  const response = await fetch('/api/settings', {
    method: 'POST',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify(settings),
  });
  const body = await response.json();
  message.textContent = body.error || 'Saved';
  message.className = body.error ? 'error' : '';
};

load();
