(function () {
  /* the element holding the most paragraph text is taken as the article body */
  var best = document.querySelector('article');
  if (!best) {
    var score = 0, ps = document.getElementsByTagName('p');
    for (var i = 0; i < ps.length; i++) {
      var parent = ps[i].parentNode;
      parent.mxScore = (parent.mxScore || 0) + ps[i].innerText.length;
      if (parent.mxScore > score) { score = parent.mxScore; best = parent; }
    }
  }
  if (!best) { best = document.body; }
  if (window.mxreadmode) { mxreadmode.getReadBodyHtml(best.innerHTML); }
})();
