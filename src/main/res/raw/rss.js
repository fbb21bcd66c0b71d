(function () {
  /* the news detail template's functions, for pages that lack them */
  if (window.addData) { return; }
  window.addData = function () {
    document.getElementById('title').innerText = rssRead.getTitle();
    document.getElementById('meta').innerText = rssRead.getSource() + ' ' + rssRead.getTime();
    document.getElementById('content').innerHTML = rssRead.getContent();
    var related = JSON.parse(rssRead.getRelatedNewsData() || '[]');
    var list = document.getElementById('related');
    list.innerHTML = related.length ? '<h3>' + rssRead.getCorrelationHeader() + '</h3>' : '';
    related.forEach(function (item) {
      var a = document.createElement('div');
      a.className = 'related';
      a.innerText = item.title;
      a.onclick = function () { rssRead.onClick(JSON.stringify(item)); };
      list.appendChild(a);
    });
    var imgs = document.querySelectorAll('#content img');
    for (var i = 0; i < imgs.length; i++) {
      imgs[i].onclick = function () { rssRead.openImageBrowser(this.src); };
    }
  };
  window.setClickListener = function () {};
  window.changeLoading = function (skin) { document.body.className = skin && skin.indexOf('night') >= 0 ? 'night' : ''; };
})();
