(function () {
  /* mxSpeak(): reads the selected text, or the whole page when nothing is selected */
  window.mxSpeak = function () {
    var text = window.getSelection ? window.getSelection().toString() : '';
    if (!text) { text = document.body ? document.body.innerText : ''; }
    if (window.tts && text) { tts.speak(text); }
  };
})();
