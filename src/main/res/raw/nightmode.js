(function () {
  if (document.getElementById('mx_night_mode_style')) { return; }
  var style = document.createElement('style');
  style.id = 'mx_night_mode_style';
  style.innerHTML = 'html,body,div,section,article,p,span,li,td,th,header,footer,nav{background-color:#1e1e1e !important;color:#8c8c8c !important;border-color:#333 !important}a{color:#4a7fb5 !important}img{opacity:0.6}';
  (document.head || document.documentElement).appendChild(style);
})();
