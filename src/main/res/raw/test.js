(function () { if (window.test) { test.log('page ready: ' + location.href); } })();
