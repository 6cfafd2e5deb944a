// node javaScriptParser.js <source>
// Writes the source unchanged beside it as <name>_transpiled.js (a final ".js" dropped from the
// name), which the loader then parses; lines stay where they are.
const fs = require('fs');
const path = require('path');

const source = process.argv[2];
const target = path.join(path.dirname(source), path.basename(source).replace(/\.js$/, '') + '_transpiled.js');
fs.writeFileSync(target, fs.readFileSync(source));
