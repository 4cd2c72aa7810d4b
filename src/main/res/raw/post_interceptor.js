// Reports link clicks and form submissions of the page to the app's "interception" bridge.
// Runs after every page load and fragment resume, so it installs its listeners only once.
(function () {
  if (window.__kgoIntercept) return;
  window.__kgoIntercept = true;
  function bridge() {
    return typeof interception === 'undefined' ? null : interception;
  }
  document.addEventListener('click', function (e) {
    var a = e.target;
    while (a && !(a.tagName === 'A' && a.href)) a = a.parentElement;
    if (a && bridge()) bridge().customLinkClick(a.href);
  }, true);
  document.addEventListener('submit', function (e) {
    var form = e.target, fields = {};
    if (!bridge()) return;
    for (var i = 0; i < form.elements.length; i++) {
      var el = form.elements[i];
      if (!el.name || el.disabled || ((el.type === 'checkbox' || el.type === 'radio') && !el.checked)) continue;
      fields[el.name] = el.value;
    }
    // action URL, fields as JSON, HTTP method, encoding type
    bridge().customSubmit(form.action, JSON.stringify(fields),
        (form.getAttribute('method') || 'GET').toUpperCase(), form.enctype);
  }, true);
})();
