(function () {
  var text = window.getSelection ? window.getSelection().toString() : '';
  if (window.mx_select_text && text) { mx_select_text.selectText(document.title, text, location.href); }
})();
