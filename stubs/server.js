// A plain stand-in for the game's REST API and socket.io room server, for development and tests;
// not the real server.
//
// Setup:  (cd stubs && npm ci)        installs socket.io 2.5.1 from package-lock.json
// Start:  node stubs/server.js        (HTTPS on localhost, certificate stubs/cert.pem + stubs/key.pem)
// Env:    PORT            listening port, default 8443
//         ROUND_PAUSE_MS  pause between a round's end and the next round, default 3000
//         TURN_TIMEOUT_MS a user who has not acted by then is folded, default 20000
//         HOUSE_DELAY_MS  how long the house player takes to act, default 500
//
// Plain rules it keeps:
// - Everything lives in memory; a restart forgets users, sessions and tables. No user is seeded.
// - Sign-up takes username and password, and an optional email; without one the email is
//   "<username>@localhost". A new user starts with 100000.
// - A user's "amount" (prepared, gamount, grequest, action_manual) is all the user's money: the
//   account plus the table balances. Taking a seat moves user_balance from the account to the
//   table; leaving moves what is left back. An expense can take only what is off the tables.
// - Each room seats a house player of its own, "House" (user id 0), in its last seat. It checks,
//   or calls what it owes (all-in when that is all it has). At each round's start its balance is
//   topped up to max(required_balance, 100 big blinds).
// - A round starts when two or more seats are waiting or playing. The seat after the dealer posts
//   the small blind, the next one the big blind, and the one after that acts first. A user seat
//   holding less than a big blind at a round's start is paused (state 4) and sits out.
// - game_play money is what the player adds to the pot: check while owing counts as call, call adds
//   what is owed, raise adds money (at least what is owed), and adding the whole balance is all-in.
// - Winner: the last player who has not folded; at showdown, the player holding the highest single
//   card rank among their own two cards (2 lowest, A highest, suits ignored), ties to the lower
//   seat index. There is no poker-hand engine. The winner takes the whole pot.
// - A user who does not act within TURN_TIMEOUT_MS is folded; one who leaves mid-round folds.
// - detected's gmatch.fillup is the number of players in the room: the taken seats (House's
//   among them) plus the entering user.
// - A room's game_play goes only to the connections that have sent user_joined; the round_passed
//   catch-up follows the join.
// - The help pages (game/ghelps) need no session: the launcher's menu opens them before login.
'use strict';
const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const querystring = require('querystring');
const socketio = require('socket.io');

const PORT = +(process.env.PORT || 8443);
const ROUND_PAUSE_MS = +(process.env.ROUND_PAUSE_MS || 3000);
const TURN_TIMEOUT_MS = +(process.env.TURN_TIMEOUT_MS || 20000);
const HOUSE_DELAY_MS = +(process.env.HOUSE_DELAY_MS || 500);
const START_AMOUNT = 100000;

// ---- Fixed game data ------------------------------------------------------------------------
const A = { FOLD: 1, CHECK: 2, CALL: 3, RAISE: 4, ALLIN: 5, SB: 6, BB: 7 };
const S = { OBSERVER: 1, WAITING: 2, PLAYING: 3, PAUSED: 4 };
const ACTIONS = Object.entries({ Fold: 1, Check: 2, Call: 3, Raise: 4, Allin: 5, SmallBlind: 6, BigBlind: 7 })
  .map(([name, id]) => ({ id, name }));
const BANKS = [{ id: 1, name: 'Bank A' }, { id: 2, name: 'Bank B' }];
const IOTYPES = [{ id: 1, name: 'income' }, { id: 2, name: 'expense' }];
const OPTIONS = {
  game_client_android_version: '1.0beta39',
  gp_room_ping_pong_seconds: '5',
  gp_client_account_number_min: '99999', // the app wants an account number greater than this
  gp_client_expense_money_divider: '1000',
  gp_client_income_money_min: '1000',
};
const ROOMTYPES = [{ id: 1, name: 'nine' }];
const ROOMS = [
  { id: 1, roomtype_id: 1, name: 'Beginner', small_blind: 50, big_blind: 100, required_balance: 1000, capacity: 9 },
  { id: 2, roomtype_id: 1, name: 'Pro', small_blind: 500, big_blind: 1000, required_balance: 500000, capacity: 6 },
  { id: 3, roomtype_id: 1, name: 'Middle', small_blind: 250, big_blind: 500, required_balance: 20000, capacity: 9 },
];
const STATES = Object.entries(S).map(([name, id]) => ({ id, name: name.toLowerCase() }));
const FEEDS = [
  { title: 'Welcome', content: '<p>Welcome to the <b>development</b> tables.</p>', modifieddate: '2024-01-15T09:30:00.000Z' },
  { title: 'New room', content: '<p>The <i>Middle</i> room is open: blinds 250/500.</p>', modifieddate: '2024-02-01T18:00:00.000Z' },
];
const HELPS = [
  { content: '<h3>Playing</h3><p>Pick a room, tap a free seat and choose the money you bring to the table.</p>' },
  { content: '<h3>Money</h3><p>Use "set money" to add to your account and "get money" to take it out.</p>' },
];
const HOUSE = { id: 0, username: 'House', customdata: '' };
const RANKS = '23456789TJQKA';

// ---- Users and sessions ---------------------------------------------------------------------
const users = []; // {id, username, password, email, customdata, amount}
const sessions = new Map(); // sid -> user id
let nextUserId = 1, nextMatchId = 1;

const pub = (u) => ({ id: u.id, username: u.username, email: u.email, customdata: u.customdata });
const findUser = (key, value) => users.find((u) => u[key] === value);
const sidOf = (cookie) => (/(?:^|;\s*)sid=([^;]+)/.exec(cookie || '') || [])[1];
const userOfCookie = (cookie) => findUser('id', sessions.get(sidOf(cookie)));
const whole = (u) => u.amount + tables.reduce((sum, t) =>
  sum + t.seats.reduce((s, x) => s + (x && x.conn && x.conn.user === u ? x.gmatch.user_balance : 0), 0), 0);

// ---- REST -----------------------------------------------------------------------------------
const ok = (data) => [200, data === undefined ? { success: true } : { success: true, data }];
const fail = (error, status = 200) => [status, { success: false, error }];

function api(method, route, arg, p, cookie) {
  switch (`${method} ${route}`) {
    case 'GET auth/login': case 'GET auth/reset': case 'GET auth/signup':
      return ok();
    case 'POST auth/login': case 'POST auth/loginfb': {
      const byEmail = route === 'auth/loginfb';
      const name = String((byEmail ? p.email : p.username) || '').trim();
      if (!name) return fail('invalid_user');
      const u = findUser(byEmail ? 'email' : 'username', name);
      if (!u) return fail('user_not_exists');
      if (u.password !== String(p.password || '')) return fail('incorrect_password');
      const sid = crypto.randomBytes(16).toString('hex');
      sessions.set(sid, u.id);
      return [200, { success: true, data: { user: pub(u) } }, { 'Set-Cookie': `sid=${sid}; Path=/; Max-Age=86400` }];
    }
    case 'POST auth/logout': {
      const sid = sidOf(cookie);
      for (const [s, id] of sessions) if (id === +p.user_id || s === sid) sessions.delete(s);
      return ok();
    }
    case 'POST auth/reset': {
      const email = String(p.email || '').trim();
      if (!email.includes('@')) return fail('invalid_email');
      if (!findUser('email', email)) return fail('user_not_exists');
      console.log(`reset: the password of ${email} would be mailed`);
      return ok();
    }
    case 'POST auth/signup': {
      const username = String(p.username || ''), password = String(p.password || '');
      if (!username || /\s/.test(username)) return fail('invalid_user');
      if (password.length < 6) return fail('invalid_password');
      if (findUser('username', username)) return fail('username_already_exists');
      const email = String(p.email || '').includes('@') ? String(p.email) : `${username}@localhost`;
      if (findUser('email', email)) return fail('email_already_exists');
      users.push({ id: nextUserId++, username, password, email, customdata: '', amount: START_AMOUNT });
      return ok();
    }
    case 'GET game/ghelps':
      return ok(HELPS);
    case 'POST game/gsocket':
      console.log(`gsocket: username=${p.username} random=${p.random}`);
      return ok();
  }

  const user = userOfCookie(cookie);
  if (!user) return fail('invalid_user', 401);
  switch (`${method} ${route}`) {
    case 'GET user/info': {
      const u = findUser('id', +arg);
      return u ? ok(pub(u)) : fail('user_not_exists');
    }
    case 'PUT user/change': {
      if (+arg !== user.id) return fail('invalid_user');
      if (String(p.password || '').length < 6) return fail('invalid_password');
      user.password = String(p.password);
      return ok({ affectedRows: 1 });
    }
    case 'GET game/prepared': {
      const options = Object.entries(OPTIONS).map(([name, value]) => ({ name, value }));
      const rooms = tables.map((t) => ({ ...roomInfo(t), fillup: t.seats.filter(Boolean).length }));
      return ok([[ACTIONS, BANKS, IOTYPES, options, ROOMTYPES, rooms, STATES], [{ amount: whole(user) }]]);
    }
    case 'GET game/gamount':
      return ok([{ amount: whole(user) }]);
    case 'GET game/grooms':
      return ok([Object.fromEntries(tables.map((t) => [`room${t.id}`, t.seats.filter(Boolean).map((s) =>
        ({ ...s.gplayer, seat_index: s.gmatch.seat_index, user_balance: s.gmatch.user_balance }))]))]);
    case 'GET game/gfeeds':
      return ok(FEEDS);
    case 'POST game/gmyset': {
      const email = String(p.newemail || '').trim(), password = String(p.newpassword || '');
      const newEmail = email && email !== user.email;
      if (newEmail && !email.includes('@')) return fail('invalid_email');
      if (newEmail && findUser('email', email)) return fail('email_already_exists');
      if (password && password.length < 6) return fail('invalid_password');
      if (newEmail) user.email = email;
      if (password) user.password = password;
      return ok({ affectedRows: newEmail || password ? 1 : 0 });
    }
    case 'POST game/gmyavatar':
      user.customdata = String(p.value || '');
      return ok({ affectedRows: 1 });
    case 'POST game/grequest': {
      const money = parseInt(p.money, 10), type = +p.iotype_id;
      if (+p.user_id !== user.id) return fail('invalid_user');
      if (!BANKS.some((b) => b.id === +p.bank_id)) return fail('invalid_bank');
      if (!(+p.accnumber > +OPTIONS.gp_client_account_number_min)) return fail('invalid_accnumber');
      if (!(money > 0)) return fail('invalid_money');
      if (type === 1) {
        if (money < +OPTIONS.gp_client_income_money_min) return fail('invalid_money');
        user.amount += money;
      } else if (type === 2) {
        if (money > user.amount) return fail('invalid_money');
        user.amount -= money;
      } else return fail('invalid_iotype');
      console.log(`grequest: ${user.username} ${type === 1 ? 'income' : 'expense'} ${money}`);
      return ok({ amount: whole(user) });
    }
  }
  return undefined;
}

function send(res, [status, obj, headers]) {
  // Non-ASCII is escaped, so the body reads the same in any charset.
  const body = JSON.stringify(obj).replace(/[\u007f-\uffff]/g, (c) => '\\u' + c.charCodeAt(0).toString(16).padStart(4, '0'));
  res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(body), ...headers });
  res.end(body);
}

const server = https.createServer({
  key: fs.readFileSync(path.join(__dirname, 'key.pem')),
  cert: fs.readFileSync(path.join(__dirname, 'cert.pem')),
}, (req, res) => {
  let body = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const url = new URL(req.url, 'https://localhost');
    const parts = url.pathname.split('/').filter(Boolean); // "user/info//5" reads as user/info/5
    const params = { ...Object.fromEntries(url.searchParams), ...querystring.parse(body) };
    let out;
    try {
      out = parts[0] === 'api' && api(req.method, parts.slice(1, 3).join('/'), parts[3], params, req.headers.cookie);
    } catch (e) {
      console.error(e);
      out = fail('server_error', 500);
    }
    send(res, out || fail('not_found', 404));
  });
});

// ---- Rooms (socket.io namespaces /room-<id>) ------------------------------------------------
const io = socketio(server, { cookie: false, pingInterval: 10000 });
const roomInfo = (t) => ROOMS.find((r) => r.id === t.id);
const gindexes = (t) => t.seats.map(Boolean);
const houseStart = (t) => Math.max(t.required_balance, 100 * t.big_blind);
const gmatch = (t, userId, seat, state, balance) => ({ id: nextMatchId++, user_id: userId, room_id: t.id,
  seat_index: seat, state_id: state, user_balance: balance, fillup: t.seats.filter(Boolean).length });
const rank = (card) => RANKS.indexOf(card[0]);
const live = (h) => Object.values(h.p).filter((p) => !p.folded);
const maxBet = (h) => Math.max(...Object.values(h.p).map((p) => p.bet));
const play = (t, msg) => t.nsp.to('joined').emit('game_play', msg);

const tables = ROOMS.map((r) => ({ ...r, seats: Array(r.capacity).fill(null), conns: new Map(), hand: null, dealer: -1, pause: null }));
for (const t of tables) {
  const i = t.capacity - 1;
  t.seats[i] = { gplayer: HOUSE, conn: null, gmatch: gmatch(t, HOUSE.id, i, S.WAITING, houseStart(t)) };
  t.nsp = io.of(`/room-${t.id}`);
  t.nsp.on('connection', (socket) => connect(t, socket));
}

function connect(t, socket) {
  const user = userOfCookie(socket.request.headers.cookie);
  const refusal = !user ? -1 : [...t.conns.values()].some((c) => c.user === user) ? 0
    : t.conns.size >= t.capacity ? t.capacity : null;
  if (refusal !== null) return socket.emit('detected', { state: refusal });
  const c = { socket, user, seat: null, gplayer: { id: user.id, username: user.username, customdata: user.customdata },
    gmatch: gmatch(t, user.id, -1, S.OBSERVER, 0) };
  c.gmatch.fillup += 1; // the entering user counts too
  t.conns.set(socket.id, c);
  socket.emit('detected', { gmatch: c.gmatch });
  socket.on('user_joined', () => joined(t, c));
  socket.on('game_state', (d) => sit(t, c, d || {}));
  socket.on('game_play', (d) => {
    const i = c.gmatch.seat_index;
    if (!(c.seat && t.seats[i] === c.seat && act(t, i, +(d || {}).action_id, +(d || {}).money)))
      socket.emit('game_play', { gmethod: 'empty' });
  });
  socket.on('game_ping', (d) => {
    const param = +(d || {}).param;
    const message = param === 1 ? `${t.name}: ${t.seats.filter(Boolean).length} players`
      : param === 2 ? `Blinds ${t.small_blind}/${t.big_blind}` : '';
    socket.emit('game_ping', { message });
  });
  socket.on('card_visible', (d) => t.nsp.emit('card_visible', d));
  socket.on('disconnect', () => leave(t, c));
}

function joined(t, c) {
  c.socket.join('joined');
  const gobjects = t.seats.filter(Boolean).map((s) => ({ gplayer: s.gplayer, gmatch: s.gmatch }));
  if (!c.seat) gobjects.push({ gplayer: c.gplayer, gmatch: c.gmatch });
  t.nsp.emit('user_joined', { gindexes: gindexes(t), gobjects });
  const h = t.hand;
  if (h) c.socket.emit('game_play', { gmethod: 'round_passed', round_state: h.shown ? 1 : 0,
    curr_dealer_index: h.dealer, curr_smallb_index: h.sb, curr_bigb_index: h.bb, curr_turn_index: h.turn,
    rah_list: Object.values(h.p).map((p) => ({ index: p.i, action_id: p.action_id, action_money: p.action_money,
      collect_money: p.bet, round_money: p.total })),
    ground_cards: h.ground.slice(0, h.shown).map((card_name, k) => ({ card_index: k + 1, card_name })) });
}

function sit(t, c, d) {
  const i = +d.seat_index, balance = Math.floor(+d.user_balance);
  if (c.seat || !(i >= 0 && i < t.capacity) || t.seats[i]
      || !(balance >= t.required_balance && balance <= c.user.amount)) {
    return console.log(`game_state refused: ${c.user.username} seat ${d.seat_index} balance ${d.user_balance}`);
  }
  c.user.amount -= balance;
  Object.assign(c.gmatch, { seat_index: i, state_id: S.WAITING, user_balance: balance });
  c.seat = t.seats[i] = { gplayer: c.gplayer, gmatch: c.gmatch, conn: c };
  t.nsp.emit('game_state', { gindexes: gindexes(t), gplayer: c.gplayer, gmatch: c.gmatch });
  startRound(t);
}

function leave(t, c) {
  t.conns.delete(c.socket.id);
  const i = c.gmatch.seat_index;
  if (!c.seat || t.seats[i] !== c.seat) return;
  t.seats[i] = null;
  c.user.amount += c.gmatch.user_balance;
  c.gmatch.user_balance = 0;
  t.nsp.emit('user_left', { seat_index: i });
  const h = t.hand, p = h && h.p[i];
  if (p && p.seat === c.seat && !p.folded) {
    p.folded = true;
    if (h.turn === i || live(h).length < 2) advance(t);
  }
}

function shuffled() {
  const deck = [...RANKS].flatMap((r) => [...'cdhs'].map((s) => r + s));
  for (let i = deck.length - 1; i > 0; i--) {
    const j = crypto.randomInt(i + 1);
    [deck[i], deck[j]] = [deck[j], deck[i]];
  }
  return deck;
}

function pay(p, add, action) {
  p.seat.gmatch.user_balance -= add;
  p.bet += add;
  p.total += add;
  p.action_id = action;
  p.action_money = add;
  if (add > 0 && p.seat.gmatch.user_balance === 0) p.allin = true;
}

function startRound(t) {
  if (t.hand || t.pause) return;
  for (const s of t.seats) {
    if (!s || s.gmatch.state_id === S.PAUSED || s.gmatch.user_balance >= (s.conn ? t.big_blind : houseStart(t))) continue;
    if (s.conn) s.gmatch.state_id = S.PAUSED;
    else s.gmatch.user_balance = houseStart(t);
    t.nsp.emit('game_state', { gindexes: gindexes(t), gplayer: s.gplayer, gmatch: s.gmatch });
  }
  const ids = t.seats.map((s, i) => (s && [S.WAITING, S.PLAYING].includes(s.gmatch.state_id) ? i : -1)).filter((i) => i >= 0);
  if (ids.length < 2) return;
  const next = (from) => ids.find((i) => i > from) ?? ids[0];
  const dealer = next(t.dealer), sb = next(dealer), bb = next(sb), first = next(bb);
  const deck = shuffled();
  const h = t.hand = { dealer, sb, bb, turn: -1, shown: 0, ground: deck.splice(0, 5), p: {}, timer: null };
  t.dealer = dealer;
  for (const i of ids) {
    t.seats[i].gmatch.state_id = S.PLAYING;
    h.p[i] = { i, seat: t.seats[i], cards: deck.splice(0, 2), bet: 0, total: 0, folded: false, allin: false,
      acted: false, action_id: 0, action_money: 0 };
  }
  pay(h.p[sb], t.small_blind, A.SB);
  pay(h.p[bb], t.big_blind, A.BB);
  play(t, { gmethod: 'round_begin', changed_indexes: ids, curr_dealer_index: dealer, curr_smallb_index: sb,
    curr_bigb_index: bb, curr_turn_index: first, user_balance_s: h.p[sb].seat.gmatch.user_balance, action_id_s: A.SB,
    user_balance_b: h.p[bb].seat.gmatch.user_balance, action_id_b: A.BB });
  for (const i of ids) {
    const c = t.seats[i].conn; // the house's cards go to nobody
    if (c) h.p[i].cards.forEach((card_name, k) =>
      c.socket.emit('game_play', { gmethod: 'round_user_cards', seat_index: i, card_index: k + 1, card_name }));
  }
  setTurn(t, first);
}

function setTurn(t, i) {
  const h = t.hand, p = h.p[i];
  clearTimeout(h.timer);
  h.turn = i;
  play(t, { gmethod: 'next_player', curr_turn_index: i });
  h.timer = p.seat.conn
    ? setTimeout(() => act(t, i, A.FOLD, 0), TURN_TIMEOUT_MS)
    : setTimeout(() => act(t, i, A.CALL, 0), HOUSE_DELAY_MS); // a call owing nothing is a check
}

// Applies one action of the seat whose turn it is; false when it is not that seat's turn.
function act(t, i, action, money) {
  const h = t.hand, p = h && h.p[i];
  if (!p || h.turn !== i || p.folded || p.allin) return false;
  const balance = p.seat.gmatch.user_balance, owe = Math.min(maxBet(h) - p.bet, balance);
  let add = 0;
  if (action === A.FOLD) p.folded = true;
  else if (action === A.CHECK || action === A.CALL) add = owe;
  else if (action === A.RAISE) add = Math.min(Math.max(Math.floor(money) || 0, owe), balance);
  else if (action === A.ALLIN) add = balance;
  else return false;
  if (action !== A.FOLD) action = add > 0 && add === balance ? A.ALLIN : add > owe ? A.RAISE : add > 0 ? A.CALL : A.CHECK;
  clearTimeout(h.timer);
  if (p.bet + add > maxBet(h)) for (const q of Object.values(h.p)) q.acted = false;
  pay(p, add, action);
  p.acted = true;
  play(t, { gmethod: 'action_manual', seat_index: i, user_balance: p.seat.gmatch.user_balance,
    amount: p.seat.conn ? whole(p.seat.conn.user) : p.seat.gmatch.user_balance,
    action_id: action, action_money: add, collect_money: p.bet, round_money: p.total });
  advance(t);
  return true;
}

// Gives the turn to the next seat that still has to act, or deals the next ground cards, or ends
// the round.
function advance(t) {
  const h = t.hand, alive = live(h);
  if (alive.length === 1) return endRound(t, alive[0], false);
  const max = maxBet(h), canAct = alive.filter((p) => !p.allin);
  const pending = canAct.filter((p) => !p.acted || p.bet < max).map((p) => p.i);
  if (pending.length && !(canAct.length === 1 && canAct[0].bet >= max)) {
    return setTurn(t, pending.find((i) => i > h.turn) ?? pending[0]);
  }
  if (h.shown === 5) {
    const best = (p) => Math.max(...p.cards.map(rank));
    return endRound(t, alive.reduce((w, p) => (best(p) > best(w) ? p : w)), true);
  }
  const from = h.shown;
  h.shown = from ? from + 1 : 3;
  for (const p of Object.values(h.p)) { p.bet = 0; p.acted = false; }
  play(t, { gmethod: 'round_ground_cards',
    ground_cards: h.ground.slice(from, h.shown).map((card_name, k) => ({ card_index: from + k + 1, card_name })) });
  if (canAct.length < 2) return advance(t); // nobody left to bet against: deal on
  const order = canAct.map((p) => p.i);
  setTurn(t, order.find((i) => i > h.dealer) ?? order[0]);
}

function endRound(t, winner, showdown) {
  const h = t.hand, all = Object.values(h.p), pot = all.reduce((sum, p) => sum + p.total, 0);
  clearTimeout(h.timer);
  winner.seat.gmatch.user_balance += pot;
  const top = winner.cards.reduce((a, b) => (rank(b) > rank(a) ? b : a));
  play(t, { gmethod: 'round_end', first_winner: true, winner_match: winner.seat.gmatch,
    winner_result: { name: showdown ? 'high_card' : '', bykicker: false }, is_winners_draw: false,
    winner_bet: pot, is_allin: all.some((p) => p.allin), is_poker: false,
    players_cards: showdown ? Object.fromEntries(live(h).map((p) => [p.seat.gmatch.id, p.cards])) : {},
    win_hands: showdown ? [top] : null, poker_data: null });
  t.hand = null;
  t.pause = setTimeout(() => { t.pause = null; startRound(t); }, ROUND_PAUSE_MS);
}

server.listen(PORT, 'localhost', () => console.log(`stand-in game server on https://localhost:${PORT}`));
