// The app's inbox feed. Runs once per document: reads the signed-in account's activity snapshot
// from the site's API with the page's session, posts it to the app as "activity:<json>",
// refreshes it while the app is not paused, and answers the app's calls on TortazaActivityFeed.
(() => {
  if (window.TortazaActivityFeed) return;
  let snapshot = null, timer = null;
  const post = message => window.TortazaNative?.postMessage(message);
  const json = async (path, options = {}) => {
    const response = await fetch(new URL('api/' + path, location.href), {
      credentials: 'same-origin', ...options,
      headers: {'Accept': 'application/json', ...options.headers}
    });
    if (response.status === 401) return null;
    if (!response.ok) throw new Error('HTTP ' + response.status);
    return response.json();
  };
  const refresh = async () => {
    if (window.__tortazaAppPaused === true) return;
    try {
      // Signed out, the app gets an empty account and zero counts.
      snapshot = (await json('activity')) || {account_id: '', counts: {}};
      post('activity:' + JSON.stringify(snapshot));
    } catch (e) { }
  };
  const sameAccount = accountId => !!snapshot?.account_id && snapshot.account_id === accountId;
  const open = (accountId, items, id) => {
    const item = items.flat().find(entry => entry && String(entry.id) === String(id));
    if (!sameAccount(accountId) || !item?.url) { post('activity-error'); return; }
    location.assign(new URL(item.url, location.href));
  };
  window.TortazaActivityFeed = {
    pause() { clearInterval(timer); timer = null; },
    resume() { if (!timer) timer = setInterval(refresh, 60000); refresh(); },
    openEvent(accountId, eventId) { open(accountId, Object.values(snapshot?.events || {}), eventId); },
    openListing(accountId, listingId) { open(accountId, [snapshot?.listings || []], listingId); },
    async saveCategories(accountId, categoryIds) {
      try {
        if (!sameAccount(accountId)) throw new Error('Another account');
        const me = await json('auth/me');
        await json('activity/categories', {
          method: 'POST', body: JSON.stringify({category_ids: categoryIds}),
          headers: {'Content-Type': 'application/json', 'X-Tortaza-CSRF': me?.csrf || ''}
        });
        post('activity-saved');
        refresh();
      } catch (e) {
        post('activity-error');
      }
    }
  };
  window.addEventListener('tortaza:account', refresh);
  window.TortazaActivityFeed.resume();
})();
