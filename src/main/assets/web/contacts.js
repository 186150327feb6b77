// Lists the watch's contacts (GET /api/contacts), saves an edited or new one as the JSON array
// that POST /api/contacts imports (id 0 adds a contact), and deletes through DELETE /api/contacts/{id}.
const list = document.getElementById('contacts');
const message = document.getElementById('message');

function show(text, isError) {
  message.textContent = text;
  message.className = isError ? 'error' : '';
}

function phoneRow(phones, phone) {
  const row = document.createElement('div');
  row.className = 'phone';
  row.innerHTML = '<input type="text" class="number" placeholder="number"> ' +
    '<input type="text" class="label" placeholder="label"> <button type="button">-</button>';
  row.querySelector('.number').value = phone.phone || '';
  row.querySelector('.label').value = phone.label || '';
  row.querySelector('button').onclick = () => row.remove();
  phones.appendChild(row);
}

function contactRow(contact) {
  const tr = document.createElement('tr');
  tr.innerHTML = '<td><input type="checkbox" class="starred"></td><td><input type="text" class="name"></td>' +
    '<td class="phones"></td><td><button type="button" class="add">+ phone</button> ' +
    '<button type="button" class="save">Save</button> <button type="button" class="delete">Delete</button></td>';
  tr.querySelector('.starred').checked = !!contact.starred;
  tr.querySelector('.name').value = contact.name || '';
  const phones = tr.querySelector('.phones');
  (contact.phones || []).forEach(phone => phoneRow(phones, phone));
  tr.querySelector('.add').onclick = () => phoneRow(phones, {});
  tr.querySelector('.save').onclick = () => save(contact.id || 0, tr);
  const del = tr.querySelector('.delete');
  if (contact.id) del.onclick = () => remove(contact.id); else del.remove();
  list.appendChild(tr);
}

function read(id, tr) {
  return {
    id: id,
    starred: tr.querySelector('.starred').checked,
    name: tr.querySelector('.name').value,
    phones: Array.from(tr.querySelectorAll('.phone')).map(row => ({
      phone: row.querySelector('.number').value,
      label: row.querySelector('.label').value,
    })),
  };
}

// The body of an answer, or an Error with the server's error text.
async function answer(response) {
  const text = await response.text();
  let body;
  try { body = JSON.parse(text); } catch (e) { body = { error: text || response.statusText }; }
  if (!response.ok || body.error) throw new Error(body.error || response.statusText);
  return body;
}

async function load() {
  const contacts = await answer(await fetch('/api/contacts'));
  list.innerHTML = '';
  contacts.forEach(contactRow);
}

async function save(id, tr) {
  try {
    await answer(await fetch('/api/contacts', {
      method: 'POST',
      headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify([read(id, tr)]),
    }));
    show('Saved');
    await load();
  } catch (e) {
    show(e.message, true);
  }
}

async function remove(id) {
  if (!confirm('Delete this contact from the watch?')) return;
  try {
    await answer(await fetch('/api/contacts/' + id, { method: 'DELETE' }));
    show('Deleted');
    await load();
  } catch (e) {
    show(e.message, true);
  }
}

document.getElementById('new').onclick = () => contactRow({ phones: [{}] });
load().catch(e => show(e.message, true));
