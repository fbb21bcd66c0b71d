(function () {
  var style = document.getElementById('mx_night_mode_style');
  if (style) { style.parentNode.removeChild(style); }
})();
