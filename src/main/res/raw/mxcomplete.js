(function () {
  function done() { if (window.mxcomplete) { mxcomplete.onComplete(location.href); } }
  if (document.readyState === 'complete') { done(); } else { window.addEventListener('load', done); }
})();
