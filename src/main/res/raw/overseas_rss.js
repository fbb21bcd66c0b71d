(function () {
  /* overseas pages: a tap on a picture opens the gallery with all the page's pictures */
  window.setClickListener = function () {
    var imgs = document.getElementsByTagName('img');
    var srcs = [];
    for (var i = 0; i < imgs.length; i++) { srcs.push(imgs[i].src); }
    for (var j = 0; j < imgs.length; j++) {
      imgs[j].onclick = function () { rssReadOverseas.onImgClicked(this.src, JSON.stringify(srcs)); };
    }
  };
  window.changeLoading = function (skin) {};
})();
